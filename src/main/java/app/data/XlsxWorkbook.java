/*
 * Reads and writes xlsx workbooks, keeping sheets, rows, cells, shared strings and style tables in
 * memory between the two. Loading walks the zip entries and hands styles.xml, sharedStrings.xml,
 * workbook.xml and each worksheet part to pull-parser readers that descend element by element,
 * linking cells and formats to style objects through the numeric ids in the XML. Each style kind
 * lives in one workbook list, and the id written for an object is its index field, which the
 * creation helpers set to the list size when appending. Saving builds every part with XmlWriter
 * into an in-memory zip, then copies the bytes to the caller's stream.
 */
package app.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds one workbook model. loadStream empties the style lists and refills them from the file,
 * then re-points baseFont, defaultFill, defaultBorder and defaultCellFormat at the first loaded
 * entry of each list, or puts the constructor's object back when a list stayed empty.
 */
public class XlsxWorkbook
{
  /**
   * With a null namespace, XmlPullParser.require checks only the event type and the element name;
   * newXmlParser also turns namespace processing off, so prefixed names such as r:id reach the
   * readers as plain strings.
   */
  private static final String NAMESPACE=null;

  /**
   * Created on first use by boldFont and then reused, so headerStyle, titleStyle and
   * createHeaderRow all point at this one font entry.
   */
  private CellFont boldFontStyle;
  private String creator;
  private String application;
  /**
   * Sheet ids and names from the sheets list of workbook.xml. It stays null until that part is
   * read; readWorksheet applies names to sheets read later and readSheetEntry renames sheets read
   * earlier, so the zip entry order does not change the final names.
   */
  private List<SheetRef> sheetEntries;
  private Colors colors;
  private TableStyles tableStyles;
  private CellFormat titleFormat;
  private CellFormat headerFormat;
  /**
   * Written as the activeTab attribute of the single workbookView when saving.
   */
  int activeTab=0;
  /**
   * The order of this list is the order of the sheet elements in workbook.xml and of the worksheet
   * parts written; getSheet and removeSheet work by position in it, while sheetId names each
   * worksheet part.
   */
  private List<Sheet> sheets=new ArrayList<>();
  private List<CellFont> fonts=new ArrayList<>();
  /**
   * The cellStyleXfs table; CellFormat.parentFormat refers into it, and the Normal cell style
   * points at its entry 0.
   */
  private List<CellFormat> cellStyleFormats=new ArrayList<>();
  /**
   * The cellXfs table. The s value of a cell, row or column is the index of one of these entries,
   * which newCellFormatWithFill sets to the entry's list position.
   */
  private List<CellFormat> cellFormats=new ArrayList<>();
  private List<CellStyle> cellStyles=new ArrayList<>();
  /**
   * Differential formats, referenced by dxfId from table style elements.
   */
  private List<Dxf> dxfs=new ArrayList<>();
  /**
   * Each Drawing here is written as its own drawing part named after its index, whether or not a
   * sheet links to it.
   */
  private List<Drawing> drawings=new ArrayList<>();
  private List<CellFill> fills=new ArrayList<>();
  private List<Border> borders=new ArrayList<>();
  private List<NumberFormat> numberFormats=new ArrayList<>();
  private int unusedCount=0;
  /**
   * Created on first use by Row.getString and then shared by every sheet of the workbook.
   */
  private DecimalFormat decimalFormat=null;
  private CellFont baseFont;
  private CellFill defaultFill;
  private Border defaultBorder;
  private CellFormat defaultCellFormat;
  /**
   * Replaced as a whole by readSst when a file has a shared string part; Cell.setString adds to it
   * through indexFor.
   */
  private SharedStrings sharedStrings;

  /**
   * Builds a starting style set: font 0, fills 0 and 1, border 0, cell format 0, the parentless
   * style format 0 and the Normal cell style pointing at it. The fields must be assigned in this
   * order, because newDefaultCellStyle reads baseFont, defaultFill and defaultBorder; called
   * earlier it would store nulls in cell format 0.
   */
  public XlsxWorkbook()
  {
    fonts.add(baseFont=new CellFont(fonts.size()));
    baseFont.size=10;
    baseFont.color=new Color(Color.IndexedColor.Black);
    baseFont.name="Arial";
    baseFont.family=2;
    baseFont.scheme="minor";

    // newPatternFill appends with the list size as index, so the none fill lands at position 0 and
    // lightGray at position 1.
    defaultFill=newPatternFill(CellFill.FillPattern.none);
    newPatternFill(CellFill.FillPattern.lightGray);
    defaultBorder=newBorderStyle();
    // Becomes cellFormats entry 0 and stays the value of defaultCellFormat until a loaded file
    // supplies its own first cell format.
    defaultCellFormat=newDefaultCellStyle();

    // Every workbook has this style with no 'parent'
    CellFormat f=new CellFormat(0,baseFont,defaultFill,defaultBorder);
    // Index 0 in cellStyleFormats; the Normal style below refers to it through xfId, and
    // readCellStyleRef resolves xfId values against this list when a file is read.
    cellStyleFormats.add(f);
    CellStyle cellStyle=new CellStyle();
    cellStyle.xfId=f.index;
    cellStyle.name="Normal";
    cellStyle.builtinId=0;
    cellStyles.add(cellStyle);

    sharedStrings=new SharedStrings();
  }

  /**
   * Resolves a dxfId attribute to a Dxf already read by readDxfs. A missing attribute gives null;
   * an id with no matching entry gives a new Dxf that carries only the index and is not added to
   * dxfs, so writing still emits the same dxfId.
   */
  private Dxf readDxfRef(XmlPullParser r,String name)
  {
    int index=readInt(r,name,-1);
    if ( index==-1 )
      return null;
    for(Dxf x:dxfs)
    {
      if ( x.index==index )
        return x;
    }
    return new Dxf(index);
  }

  /**
   * Closes while ignoring null and every Throwable from close, so cleanup in a finally block
   * cannot replace an exception already on its way out.
   */
  private static void closeQuietly(Closeable item)
  {
    if ( item==null )
      return;
    try
    {
      item.close();
    }
    catch (Throwable ignored){}
  }

  /**
   * Reads the dxfs section; index counts only dxf children, so each Dxf's index is its position
   * among them, which is what dxfId values in tableStyles refer to.
   */
  private void readDxfs(XmlPullParser r, String elementName) throws IOException, XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG, NAMESPACE, elementName);
    int index=0;
    while ( r.next()!=XmlPullParser.END_TAG )
    {
      if ( r.getEventType()!=XmlPullParser.START_TAG )
        continue;
      String sName=r.getName();
      if ( sName.equals("dxf") )
        readDxfBody(r,sName,newDxf(index++));
      else
      {
        skipElement(r);
      }
    }
  }

  /**
   * Parses a float attribute: "0.75" gives 0.75, while an absent, empty or unparsable value such
   * as "abc" gives defVal.
   */
  private float readFloat(XmlPullParser r,String name,float defVal)
  {
    String s=r.getAttributeValue(null,name);
    if ( s!=null && s.length()>0 )
    {
      try
      {
        return Float.parseFloat(s);
      }
      catch (Throwable ignored)
      {
        return defVal;
      }
    }
    return defVal;
  }

  /**
   * Resolves an xfId attribute against cellStyleFormats; absent gives null and an id not yet read
   * gives a detached CellFormat holding only the index.
   */
  private CellFormat readCellStyleRef(XmlPullParser r,String name)
  {
    int index=readInt(r,name,-1);
    if ( index==-1 )
      return null;
    for(CellFormat x:cellStyleFormats )
    {
      if ( x.index==index )
        return x;
    }
    return new CellFormat(index);
  }

  /**
   * Parses an int attribute. A value with a dot is parsed as a float and truncated, so "2.7" gives
   * 2; absent, empty or unparsable values give defVal. Callers pass -1 to mean absent, so a
   * literal "-1" in the file reads the same as no attribute.
   */
  private int readInt(XmlPullParser r,String name,int defVal)
  {
    String s=r.getAttributeValue(null,name);
    if ( s!=null && s.length()>0 )
    {
      try
      {
        if ( s.contains(".") )
          return (int)Float.parseFloat(s);
        return Integer.parseInt(s);
      }
      catch (Throwable ignored)
      {
        return defVal;
      }
    }
    return defVal;
  }

  private void readCellStyleFormats(XmlPullParser r, String name) throws IOException,XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG, NAMESPACE, name);
    int index=0;
    while ( r.next()!=XmlPullParser.END_TAG )
    {
      if ( r.getEventType()!=XmlPullParser.START_TAG )
        continue;
      String sName=r.getName();
      if ( sName.equals("xf") )
        readCellFormat(r,sName,newCellStyleFormat(index++));
      else
      {
        skipElement(r);
      }
    }
  }

  /**
   * Unlike readInt and readFloat, an empty attribute value is returned as the empty string rather
   * than replaced by defVal.
   */
  private String readString(XmlPullParser r, String name, String defVal)
  {
    String val=r.getAttributeValue(null,name);
    if ( val!=null )
      return val;
    return defVal;
  }

  /**
   * Reads an f element. Attributes not present keep the CellFormula defaults of -1 or null, which
   * CellFormula.writeTo omits, so a formula written back carries only the attributes it was read
   * with.
   */
  private Sheet.Cell.CellFormula readCellFormula(XmlPullParser r,String name) throws IOException,XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG, NAMESPACE, name);
    Sheet.Cell.CellFormula f=new Sheet.Cell.CellFormula("");
    f.aca=readInt(r,"aca", f.aca);
    f.bx=readInt(r,"bx", f.bx);
    f.ca=readInt(r,"ca", f.ca);
    f.del1=readInt(r,"del1", f.del1);
    f.del2=readInt(r,"del2", f.del2);
    f.dt2D=readInt(r,"dt2D", f.dt2D);
    f.r1=readString(r,"r1", f.r1);
    f.r2=readString(r,"r2", f.r2);
    f.ref=readString(r,"ref", f.ref);
    f.si=readInt(r,"si", f.si);
    f.formulaType=readString(r,"t", f.formulaType);
    // The text is escaped here, so a loaded formula is held in the same escaped form that
    // Cell.setFormula stores; readText also moves the parser onto the closing f tag.
    f.text=escapeXml(readText(r));
    return f;
  }

  /**
   * A present value counts as true only when it is exactly "1" or "true"; "0", "false" and "TRUE"
   * all give false. Absent gives def, which the font readers pass as true, so a bare b element
   * with no val sets bold.
   */
  private boolean readBoolean(XmlPullParser r,String name,boolean def)
  {
    String val=r.getAttributeValue(null,name);
    if ( val!=null )
      return isTrue(val);
    return def;
  }

  /**
   * Reads a gradientFill element. Its numeric attributes keep the GradientFill defaults of zero
   * when absent, and each stop child is appended in document order.
   */
  private CellFill.GradientFill readGradientFill(XmlPullParser r, String name) throws IOException, XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG,NAMESPACE,name);

    CellFill.GradientFill fill=new CellFill.GradientFill();

    fill.top=readFloat(r,"top",fill.top);
    fill.bottom=readFloat(r,"bottom",fill.bottom);
    fill.left=readFloat(r,"left",fill.left);
    fill.right=readFloat(r,"right",fill.right);
    fill.degree=readInt(r,"degree",fill.degree);
    fill.type=readString(r,"type","");

    while ( r.next()!=XmlPullParser.END_TAG )
    {
      if ( r.getEventType()!=XmlPullParser.START_TAG )
        continue;
      String sName=r.getName();
      if ( sName.equals("stop") )
        fill.addStop(readGradientStop(r,sName));
      else
      {
        skipElement(r);
      }
    }

    return fill;
  }

  // Accepts dates such as 2018-10-22, 2018-295, 2018-W43-2, 181022, 2018295, 20181022, --1022 and an optional 'T' time part
  private static Date parseDate(String s)
  {
    // day starts at 1, so a date without a day such as "2018-10" resolves to the 1st; the time
    // fields start at 0 for dates without a T part.
    int year=0,month=0,day=1,hour=0,minute=0,second=0;
    if ( s!=null )
    {
      try
      {
        if ( s.length()>0 )
        {
          // Splits date from time: "2018-10-22T13:45:30Z" gives "2018-10-22" and "13:45:30Z", from
          // which the colon branch takes hour 13, minute 45 and second 30.
          String[] parts=s.split("T");
          if ( parts.length>1 )
          {
            // The trailing Z is dropped and the fields are later passed to Date's local-time
            // constructor, so the time is taken in the device's default time zone.
            String time=parts[1].replace("Z","");
            String[] timeParts=time.split(":");
            if ( timeParts.length>1 )
            {
              hour=Integer.parseInt(timeParts[0]);
              minute=Integer.parseInt(timeParts[1]);
              if ( timeParts.length>2 )
                second=Integer.parseInt(timeParts[2]);
            }
            else
            {
              // Time without colons is read by position: "134530" gives 13, 45 and 30, and "1345"
              // gives 13:45 with seconds 0.
              hour=Integer.parseInt(time.substring(0,2));
              if ( time.length()>=4 )
              {
                minute=Integer.parseInt(time.substring(2,4));
                if ( time.length()>=6 )
                  second=Integer.parseInt(time.substring(4,6));
              }
            }
          }

          String date=parts[0];
          // A leading "--" means no year: "--1022" becomes "00001022" and "--10-22" becomes
          // "0000-10-22", both giving year 0, month 10, day 22.
          if ( date.startsWith("--") )
          {
            String rest=date.substring(2);
            if ( rest.contains("-") )
              date="0000-"+rest;
            else
              date="0000"+rest;
          }

          // Week date branch. "2018-W43-2" splits into "2018", "W43" and "2", and substring(1)
          // drops the W to give week 43.
          if ( date.contains("W") )
          {
            int week=0,dayOfWeek=0;
            String[] dateParts=date.split("-");
            if ( dateParts.length>1 )
            {
              year=Integer.parseInt(dateParts[0]);
              week=Integer.parseInt(dateParts[1].substring(1));
              if ( dateParts.length>2 )
                dayOfWeek=Integer.parseInt(dateParts[2]);
            }
            else
            {
              // Compact week form read by position: "2018W432" gives year 2018, the week from
              // characters 5 and 6 (43) and the day from character 7 (2).
              year=Integer.parseInt(date.substring(0,4));
              if ( date.length()>=6 )
              {
                week=Integer.parseInt(date.substring(5,7));
                if ( date.length()>=8 )
                  dayOfWeek=Integer.parseInt(date.substring(7,8));
              }
            }
            Calendar cal=Calendar.getInstance();
            // Monday as first day and at least four days in the first week give ISO week
            // numbering, where week 1 is the week holding the year's first Thursday.
            cal.setFirstDayOfWeek(Calendar.MONDAY);
            cal.setMinimalDaysInFirstWeek(4);
            cal.set(year,0,1,0,0,0);
            // A day of 0 (no day given) is replaced by 5, which is Calendar.THURSDAY. Other days
            // are ISO numbers, 1 for Monday to 7 for Sunday, and are shifted to Calendar's own day
            // constants, where 1 is Sunday.
            cal.set(Calendar.DAY_OF_WEEK,dayOfWeek==0?5:dayOfWeek%7+1);
            // Day of week and week of year are set after the date, so Calendar resolves the date
            // from them: "2018-W43-2" gives Tuesday 2018-10-23, which is then read back as year,
            // month and day.
            cal.set(Calendar.WEEK_OF_YEAR,week);
            year=cal.get(Calendar.YEAR);
            month=cal.get(Calendar.MONTH)+1;
            day=cal.get(Calendar.DAY_OF_MONTH);
          }
          else
          {
            String[] dateParts=date.split("-");
            // Two parts mean year-month or ordinal year-day: "2018-10" gives month 10 and day 1,
            // while a three-character part as in "2018-295" is a day of the year and gives October
            // 22.
            if ( dateParts.length==2 )
            {
              year=Integer.parseInt(dateParts[0]);
              if ( dateParts[1].length()!=3 )
                month=Integer.parseInt(dateParts[1]);
              else
              {
                // Ordinal date: day of year
                int dayOfYear=Integer.parseInt(dateParts[1]);
                Calendar cal=Calendar.getInstance();
                cal.set(year,Calendar.JANUARY,1,0,0,0);
                // Adding dayOfYear-1 days to January 1 lets Calendar carry into later months, leap
                // years included: day 60 is March 1 in 2018 but February 29 in 2020.
                cal.add(Calendar.DAY_OF_YEAR,dayOfYear-1);
                month=cal.get(Calendar.MONTH)+1;
                day=cal.get(Calendar.DAY_OF_MONTH);
              }
            }
            else if ( dateParts.length>2 )
            {
              // Three or more parts: "2018-10-22" gives 2018, 10 and 22, and any further parts are
              // ignored.
              year=Integer.parseInt(dateParts[0]);
              month=Integer.parseInt(dateParts[1]);
              day=Integer.parseInt(dateParts[2]);
            }
            else if ( date.length()==6 )
            {
              year=Integer.parseInt(date.substring(0,2));
              if ( year>=70 )
                year+=1900;
              else
                year+=2000;
              month=Integer.parseInt(date.substring(2,4));
              day=Integer.parseInt(date.substring(4,6));
            }
            else if ( date.length()==7 )
            {
              // Ordinal date: day of year
              year=Integer.parseInt(date.substring(0,4));
              // "2018295" gives day 295 of 2018, which the same Calendar arithmetic turns into
              // October 22.
              int dayOfYear=Integer.parseInt(date.substring(4,7));
              Calendar cal=Calendar.getInstance();
              cal.set(year,Calendar.JANUARY,1,0,0,0);
              cal.add(Calendar.DAY_OF_YEAR,dayOfYear-1);
              month=cal.get(Calendar.MONTH)+1;
              day=cal.get(Calendar.DAY_OF_MONTH);
            }
            else
            {
              // Remaining lengths are read by position as YYYYMMDD: "20181022" gives 2018-10-22
              // and "201810" gives October 1, 2018.
              year=Integer.parseInt(date.substring(0,4));
              if ( date.length()>=6 )
              {
                month=Integer.parseInt(date.substring(4,6));
                if ( date.length()>=8 )
                  day=Integer.parseInt(date.substring(6,8));
              }
            }
          }
        }
      }
      catch (Exception e)
      {
        // On any parse failure the day is reset to 1 but fields already parsed are kept, so
        // "2018-10-xx" yields October 1, 2018.
        ignoreError(e);
        day=1;
      }
    }

    // Date's deprecated constructor takes the year minus 1900 and a zero-based month and
    // normalises out-of-range fields into neighbouring units instead of failing.
    return new Date(year-1900,month-1,day,hour,minute,second);
  }

  /**
   * Reads one empty mergeCell element; a ref such as "A1:C2" is kept as a single-string CellRange
   * and written back unchanged, and an empty ref adds nothing. nextTag moves the parser onto the
   * element's closing tag.
   */
  private void readMergeCell(XmlPullParser r, String name, Sheet sheet, int index) throws IOException, XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG, NAMESPACE, name);
    String refs=readString(r,"ref","");
    if ( !refs.equals("") )
      sheet.addMergeCellEntry(new Sheet.MergeCell(refs));

    r.nextTag();
  }

  /**
   * Formats to minute precision in the default time zone with a literal Z appended: 13:45:30 local
   * time on 2018-10-22 gives "2018-10-22T13:45Z", so seconds are not kept.
   */
  private static String formatDate(Date date)
  {
    return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'").format(date);
  }

  /**
   * Reads mergeCells; each mergeCell child is added to the sheet in document order.
   */
  private void readMergeCells(XmlPullParser r, String name,Sheet sheet) throws IOException, XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG, NAMESPACE, name);
    int index=0;
    while ( r.next()!=XmlPullParser.END_TAG )
    {
      if ( r.getEventType()!=XmlPullParser.START_TAG )
        continue;
      String sName=r.getName();
      if ( sName.equals("mergeCell") )
        readMergeCell(r,sName,sheet,index++);
      else
      {
        skipElement(r);
      }
    }
  }

  /**
   * Finds the Drawing with the given index or creates and registers one, so several sheets naming
   * the same index share a single Drawing object.
   */
  private Drawing drawingAt(int index)
  {
    for(Drawing d:drawings)
    {
      if ( d.index==index )
        return d;
    }
    Drawing drawing=new Drawing(index);
    drawings.add(drawing);
    return drawing;
  }

  /**
   * Fills entry from a numFmt element's attributes; values not present keep what entry already
   * held.
   */
  private NumberFormat readNumFmt(XmlPullParser r, String elementName, NumberFormat entry) throws IOException, XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG, NAMESPACE, elementName);
    entry.id=readInt(r,"numFmtId",entry.id);
    entry.formatCode=readString(r,"formatCode",entry.formatCode);
    r.nextTag();
    return entry;
  }

  private static String escapeXml(String value)
  {
    // '&' must be replaced first, or the '&' inside "&lt;" would be escaped again. For example,
    // "a<b&c" becomes "a&lt;b&amp;c". Only these two characters are handled here; Cell.setFormula
    // adds '>', quotes and apostrophes.
    return value.replace("&","&amp;").replace("<","&lt;");
  }

  /**
   * A numFmt whose id already exists replaces only the stored formatCode, so format objects
   * already linked to cell formats see the new code and the list holds each id once.
   */
  private void readNumFmtEntry(XmlPullParser r, String numFmt) throws IOException, XmlPullParserException
  {
    NumberFormat nf=new NumberFormat();
    readNumFmt(r,numFmt,nf);
    for(NumberFormat item:numberFormats)
    {
      if ( item.id==nf.id )
      {
        item.formatCode=nf.formatCode;
        return;
      }
    }
    numberFormats.add(nf);
  }

  /**
   * Resolves numFmtId. An id with no numFmt entry in the file gives a detached NumberFormat with a
   * null formatCode: CellFormat.writeTo still writes its id, but NumberFormat.writeTo writes
   * nothing for it, so no numFmt entry is invented.
   */
  private NumberFormat findNumFmt(XmlPullParser r,String name)
  {
    int index=readInt(r,name,-1);
    if ( index==-1 )
      return null;
    for(NumberFormat x:numberFormats )
    {
      if ( x.id==index )
        return x;
    }
    return new NumberFormat(index);
  }

  private void readNumFmts(XmlPullParser r, String elementName) throws IOException,XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG, NAMESPACE, elementName);
    while ( r.next()!=XmlPullParser.END_TAG )
    {
      if ( r.getEventType()!=XmlPullParser.START_TAG )
        continue;
      String name=r.getName();
      if ( name.equals("numFmt") )
        readNumFmtEntry(r,name);
      else
      {
        skipElement(r);
      }
    }
  }

  /**
   * Reads page margins into the sheet's existing PageMargins, so any margin missing from the
   * element keeps its PageMargins default.
   */
  private void readPageMargins(XmlPullParser r, String name,PageMargins pageMargins) throws IOException, XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG, NAMESPACE, name);

    pageMargins.top=readFloat(r,"top",pageMargins.top);
    pageMargins.bottom=readFloat(r,"bottom",pageMargins.bottom);
    pageMargins.left=readFloat(r,"left",pageMargins.left);
    pageMargins.right=readFloat(r,"right",pageMargins.right);
    pageMargins.header=readFloat(r,"header",pageMargins.header);
    pageMargins.footer=readFloat(r,"footer",pageMargins.footer);

    r.nextTag();
  }

  /**
   * Reads pageSetup into the fresh PageSetup made by readWorksheet; absent attributes keep its
   * defaults, including 300 dpi in both directions and portrait orientation.
   */
  private void readPageSetup(XmlPullParser r, String name,PageSetup pageSetup) throws IOException,XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG, NAMESPACE, name);

    pageSetup.blackAndWhite=readInt(r,"blackAndWhite",pageSetup.blackAndWhite);
    pageSetup.cellComments=readString(r,"cellComments",pageSetup.cellComments);
    pageSetup.copies=readInt(r,"copies",pageSetup.copies);
    pageSetup.draft=readInt(r,"draft",pageSetup.draft);
    pageSetup.errors=readString(r,"errors",pageSetup.errors);
    pageSetup.firstPageNumber=readInt(r,"firstPageNumber",pageSetup.firstPageNumber);
    pageSetup.useFirstPageNumber=readInt(r,"useFirstPageNumber",pageSetup.useFirstPageNumber);
    pageSetup.fitToHeight=readInt(r,"fitToHeight",pageSetup.fitToHeight);
    pageSetup.fitToWidth=readInt(r,"fitToWidth",pageSetup.fitToWidth);
    pageSetup.horizontalDpi=readInt(r,"horizontalDpi",pageSetup.horizontalDpi);
    pageSetup.verticalDpi=readInt(r,"verticalDpi",pageSetup.verticalDpi);
    // Only the three known orientation names change the field; any other value leaves the current
    // orientation.
    switch (readString(r,"orientation",""))
    {
      case "portrait":
        pageSetup.orientation=PageSetup.PageOrientation.portrait;
        break;
      case "landscape":
        pageSetup.orientation=PageSetup.PageOrientation.landscape;
        break;
      case "default":
        pageSetup.orientation=PageSetup.PageOrientation.Default;
        break;
      default:
        break;
    }
    pageSetup.pageOrder=readString(r,"pageOrder",pageSetup.pageOrder);
    pageSetup.paperSize=readInt(r,"paperSize",pageSetup.paperSize);
    pageSetup.scale=readInt(r,"scale",pageSetup.scale);
    pageSetup.usePrinterDefaults=readInt(r,"usePrinterDefaults",pageSetup.usePrinterDefaults);
    r.nextTag();
  }

  /**
   * Reads patternFill: the patternType attribute plus optional fgColor and bgColor children; other
   * children are skipped.
   */
  private CellFill.PatternFill readPatternFill(XmlPullParser r,String name) throws IOException, XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG,NAMESPACE,name);
    CellFill.PatternFill fill=new CellFill.PatternFill();
    fill.patternType=readString(r,"patternType",fill.patternType);

    while ( r.next()!=XmlPullParser.END_TAG )
    {
      if ( r.getEventType()!=XmlPullParser.START_TAG )
        continue;
      String sName=r.getName();
      switch(sName)
      {
        case "fgColor":
          fill.fgColor=readColor(r,sName);
          break;
        case "bgColor":
          fill.bgColor=readColor(r,sName);
          break;
        default:
          skipElement(r);
          break;
      }
    }
    return fill;
  }

  /**
   * Reads phoneticPr. The fontId attribute is resolved against the fonts list read so far, so
   * styles.xml must come before the shared string part for the link to point at a listed font.
   */
  private PhoneticProperties readPhoneticPr(XmlPullParser r, String name) throws IOException, XmlPullParserException
  {
    PhoneticProperties pp=new PhoneticProperties();
    r.require(XmlPullParser.START_TAG, NAMESPACE, name);
    pp.font=findFont(r,"fontId");
    pp.type=readString(r,"type",pp.type);
    pp.alignment=readString(r,"alignment",pp.alignment);

    while ( r.next()!=XmlPullParser.END_TAG )
    {
      if ( r.getEventType()!=XmlPullParser.START_TAG )
        continue;
      String sName=r.getName();
      switch (sName)
      {
        case "fontId":
          pp.font=findFont(r,sName);
          break;
        case "type":
          pp.type=readString(r,sName,"");
          break;
        case "alignment":
          pp.alignment=readString(r,sName,"");
          break;
        default:
        {
          skipElement(r);
          break;
        }
      }
    }

    r.require(XmlPullParser.END_TAG, NAMESPACE, name);

    return pp;
  }

  /**
   * Has an empty body, so exceptions passed to it are dropped without any record.
   */
  private static void ignoreError(Exception e)
  {
  }

  /**
   * Reads one rPh element with its sb and eb attributes and its t child.
   */
  private PhoneticRun readPhoneticRun(XmlPullParser r, String name) throws IOException, XmlPullParserException
  {
    PhoneticRun rt=new PhoneticRun();
    r.require(XmlPullParser.START_TAG, NAMESPACE, name);
    rt.endIndex=readInt(r,"eb",rt.endIndex);
    rt.startIndex=readInt(r,"sb",rt.startIndex);

    while ( r.next()!=XmlPullParser.END_TAG )
    {
      if ( r.getEventType()!=XmlPullParser.START_TAG )
        continue;
      String sName=r.getName();
      switch (sName)
      {
        case "t":
          rt.text=readRichText(r,sName);
          break;
        case "eb":
          rt.endIndex=readInt(r,sName,0);
          break;
        case "sb":
          rt.startIndex=readInt(r,sName,0);
          break;
        default:
        {
          skipElement(r);
          break;
        }
      }
    }

    r.require(XmlPullParser.END_TAG, NAMESPACE, name);

    return rt;
  }

  /**
   * Matches exactly and case-sensitively: only "1" and "true" count as true.
   */
  private static boolean isTrue(String s)
  {
    return s.equals("1")||s.equals("true");
  }

  /**
   * Reads printOptions into the new PrintOptions made by readWorksheet; attributes not present
   * stay -1 and are left out when written.
   */
  private void readPrintOptions(XmlPullParser r, String name, PrintOptions printOptions) throws IOException, XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG, NAMESPACE, name);

    printOptions.gridLines=readInt(r,"gridLines",printOptions.gridLines);
    printOptions.gridLinesSet=readInt(r,"gridLinesSet",printOptions.gridLinesSet);
    printOptions.draft=readInt(r,"draft",printOptions.draft);
    printOptions.horizontalCentered=readInt(r,"horizontalCentered",printOptions.horizontalCentered);
    printOptions.verticalCentered=readInt(r,"verticalCentered",printOptions.verticalCentered);

    r.nextTag();
  }

  /**
   * Reads a protection element; missing hidden or locked values stay -1 and are not written back.
   */
  private Protection readProtection(XmlPullParser r,String name) throws IOException,XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG, NAMESPACE, name);

    Protection protection=new Protection();
    protection.hidden=readInt(r,"hidden",protection.hidden);
    protection.locked=readInt(r,"locked",protection.locked);

    r.nextTag();

    return protection;
  }

  /**
   * Loads a whole package from an open stream. Style lists are emptied first so file indexes start
   * at 0, then each zip entry is dispatched by name, and after the loop every default style field
   * is bound again. Returns true only when at least one worksheet part was read.
   */
  private boolean loadStream(FileInputStream stream) throws IOException, XmlPullParserException
  {
    ZipInputStream zis=null;
    try
    {
      // Sheets, drawings and sharedStrings are not cleared here, so loading into a workbook that
      // already holds sheets adds the file's sheets after them.
      fonts.clear();
      fills.clear();
      cellFormats.clear();
      cellStyleFormats.clear();
      numberFormats.clear();
      cellStyles.clear();
      dxfs.clear();
      borders.clear();
      // Entries are read straight from the stream in zip order; styles.xml may come before or
      // after the worksheets, which decides how format references resolve (see findCellFormat).
      zis=new ZipInputStream(stream);
      while ( true )
      {
        ZipEntry entry=zis.getNextEntry();
        if ( entry==null )
          break;
        String name=entry.getName();
        if ( name.startsWith("xl/worksheets/sheet") )
        {
          // "xl/worksheets/sheet" is 19 characters, so "xl/worksheets/sheet3.xml" yields 3, which
          // becomes the sheet's sheetId. A non-numeric middle such as "sheetA.xml" throws
          // NumberFormatException out of the load.
          int end=name.indexOf(".xml");
          if ( end>0 )
            readSheetXml(zis,Integer.parseInt(name.substring(19,end)));
          continue;
        }
        if ( name.equals("xl/sharedStrings.xml") )
        {
          readSharedStrings(zis);
          continue;
        }
        if ( name.equals("xl/styles.xml") )
        {
          readStyles(zis);
          continue;
        }
        if ( name.equals("xl/workbook.xml") )
          readWorkbookPart(zis);
      }
    }
    finally
    {
      closeQuietly(zis);
    }
    // A file without fonts gets the constructor's baseFont back as entry 0; otherwise the file's
    // first font becomes baseFont, which newFontStyle copies from. Fills, borders and cell formats
    // follow the same rule below.
    if ( fonts.size()==0 )
      fonts.add(baseFont);
    else
      baseFont=fonts.get(0);
    if ( fills.size()==0 )
      fills.add(defaultFill);
    else
      defaultFill=fills.get(0);
    if ( borders.size()==0 )
      borders.add(defaultBorder);
    else
      defaultBorder=borders.get(0);
    if ( cellFormats.size()==0 )
      cellFormats.add(defaultCellFormat);
    else
      defaultCellFormat=cellFormats.get(0);
    return sheetCount()>0;
  }

  /**
   * Maps the readingOrder number onto the enum by ordinal: 0 ContextDependent, 1 LeftToRight, 2
   * RightToLeft. Absent or other values give null, and CellAlignment.writeTo leaves a null order
   * out.
   */
  private CellAlignment.ReadingOrder readReadingOrder(XmlPullParser r, String name)
  {
    int val=readInt(r,name,-1);
    if ( val==CellAlignment.ReadingOrder.LeftToRight.ordinal() )
      return CellAlignment.ReadingOrder.LeftToRight;
    if ( val==CellAlignment.ReadingOrder.RightToLeft.ordinal() )
      return CellAlignment.ReadingOrder.RightToLeft;
    if ( val==CellAlignment.ReadingOrder.ContextDependent.ordinal() )
      return CellAlignment.ReadingOrder.ContextDependent;
    return null;
  }

  /**
   * Reads a row element and its cells. The r attribute defaults to 1; createRow keeps rows ordered
   * by index whatever order they appear in, and the s value is resolved through findCellFormat
   * like a cell style.
   */
  private void readRow(XmlPullParser r, String name,Sheet sheet) throws IOException, XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG, NAMESPACE, name);

    Sheet.Row row=sheet.createRow(readInt(r,"r",1));
    row.hidden=readInt(r,"hidden",row.hidden);
    row.rowFormat=findCellFormat(r,"s");
    row.customFormat=readInt(r,"customFormat",row.customFormat);
    row.ph=readInt(r,"ph",row.ph);
    row.height=readFloat(r,"ht",row.height);
    row.customHeight=readInt(r,"customHeight",row.customHeight);
    row.thickBottom=readInt(r,"thickBot",row.thickBottom);
    row.thickTop=readInt(r,"thickTop",row.thickTop);
    row.outlineLevel=readInt(r,"outlineLevel",row.outlineLevel);
    row.collapsed=readInt(r,"collapsed",row.collapsed);
    row.spans=readString(r,"spans",row.spans);

    while ( r.next()!=XmlPullParser.END_TAG )
    {
      if ( r.getEventType()!=XmlPullParser.START_TAG )
        continue;
      String sName=r.getName();
      if ( sName.equals("c") )
        readCell(r,sName,row);
      else
      {
        skipElement(r);
      }
    }
  }

  /**
   * Reads an alignment element into a new CellAlignment. The readingOrder read here replaces the
   * ContextDependent default even when absent, giving null.
   */
  private CellAlignment readAlignment(XmlPullParser r, String name) throws IOException,XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG, NAMESPACE, name);

    CellAlignment alignment=new CellAlignment();
    alignment.horizontal=readHorizontal(r,"horizontal");
    alignment.vertical=readVertical(r,"vertical");
    alignment.readingOrder=readReadingOrder(r,"readingOrder");
    alignment.indent=readInt(r,"indent",alignment.indent);
    alignment.relativeIndent=readInt(r,"relativeIndent",alignment.relativeIndent);
    alignment.shrinkToFit=readInt(r,"shrinkToFit",alignment.shrinkToFit);
    alignment.wrapText=readInt(r,"wrapText",alignment.wrapText);
    alignment.textRotation=readInt(r,"textRotation",alignment.textRotation);
    alignment.justifyLastLine=readInt(r,"justifyLastLine",alignment.justifyLastLine);
    r.nextTag();
    return alignment;
  }

  /**
   * Builds one RunStyle from an r element or a whole is element: a t child supplies the text and
   * an rPr child the formatting, and other children are skipped.
   */
  private RunStyle readRichTextRun(XmlPullParser r, String name) throws IOException, XmlPullParserException
  {
    RunStyle rt=new RunStyle();
    r.require(XmlPullParser.START_TAG, NAMESPACE, name);
    while ( r.next()!=XmlPullParser.END_TAG )
    {
      if ( r.getEventType()!=XmlPullParser.START_TAG )
        continue;
      String sName=r.getName();
      switch (sName)
      {
        case "t":
          rt.text=readRichText(r,sName);
          break;
        case "rPr":
          readRunStyle(r,sName,rt);
          break;
        default:
        {
          skipElement(r);
          break;
        }
      }
    }

    r.require(XmlPullParser.END_TAG, NAMESPACE, name);

    return rt;
  }

  /**
   * Unknown or missing horizontal values map to Automatic, which CellAlignment.writeTo leaves out.
   */
  private CellAlignment.HorizontalAlignment readHorizontal(XmlPullParser r, String name)
  {
    String alignment=readString(r,name,"");
    switch (alignment)
    {
      case "center": return CellAlignment.HorizontalAlignment.Center;
      case "centerContinuous": return CellAlignment.HorizontalAlignment.CenterContinuous;
      case "justify": return CellAlignment.HorizontalAlignment.Justify;
      case "general": return CellAlignment.HorizontalAlignment.General;
      case "fill": return CellAlignment.HorizontalAlignment.Fill;
      case "left": return CellAlignment.HorizontalAlignment.Left;
      case "right": return CellAlignment.HorizontalAlignment.Right;
      case "distributed": return CellAlignment.HorizontalAlignment.Distributed;
      default: return CellAlignment.HorizontalAlignment.Automatic;
    }
  }

  /**
   * Reads an rPr element into rs. Most children are empty elements read by attribute, after which
   * nextTag steps onto their closing tag; branches whose reader has already consumed the child end
   * with continue so that step is not done twice.
   */
  private void readRunStyle(XmlPullParser r, String name, RunStyle rs) throws IOException, XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG, NAMESPACE, name);
    while ( r.next()!=XmlPullParser.END_TAG )
    {
      if ( r.getEventType()!=XmlPullParser.START_TAG )
        continue;
      String sName=r.getName();
      switch (sName)
      {
        case "vertAlign":
          rs.vertAlign=readString(r,"val","");
          break;
        case "extend":
          rs.extend=readBoolean(r,"val",true);
          break;
        case "family":
          rs.family=readInt(r,"val",rs.family);
          break;
        case "outline":
          rs.outline=readBoolean(r,"val",true);
          break;
        case "scheme":
          rs.scheme=readString(r,"val",rs.scheme);
          break;
        case "shadow":
          rs.shadow=readBoolean(r,"val",true);
          break;
        case "strike":
          rs.strike=readBoolean(r,"val",true);
          break;
        case "condense":
          rs.condense=readBoolean(r,"val",true);
          break;
        case "b":
          rs.bold=readBoolean(r,"val",true);
          break;
        case "i":
          rs.italic=readBoolean(r,"val",true);
          break;
        case "t":
          rs.text=readRichText(r,sName);
          // readRichText already stops on the closing t tag, so a further nextTag would step past
          // the next sibling's start tag.
          continue;
        case "u":
          rs.underline=readBoolean(r,"val",true);
          break;
        case "sz":
          rs.size=readFloat(r,"val",rs.size);
          break;
        case "color":
          rs.color=readColor(r,sName);
          continue;
        case "rFont":
          rs.fontName=readString(r,"val",rs.fontName);
          break;
        case "charset":
          rs.charset=readInt(r,"val",rs.charset);
          break;
        default:
          skipElement(r);
          continue;
      }
      // Moves from the empty property element's start tag onto its end tag, so the loop's next()
      // reaches the following sibling.
      r.nextTag();
    }

    r.require(XmlPullParser.END_TAG, NAMESPACE, name);
  }

  /**
   * Unknown or missing vertical values map to Automatic, which is not written back.
   */
  private CellAlignment.VerticalAlignment readVertical(XmlPullParser r,String name)
  {
    String alignment=readString(r,name,"");
    switch (alignment)
    {
      case "bottom": return CellAlignment.VerticalAlignment.Bottom;
      case "center": return CellAlignment.VerticalAlignment.Center;
      case "justify": return CellAlignment.VerticalAlignment.Justify;
      case "top": return CellAlignment.VerticalAlignment.Top;
      case "distributed": return CellAlignment.VerticalAlignment.Distributed;
      default: return CellAlignment.VerticalAlignment.Automatic;
    }
  }

  /**
   * Appends a SharedStringItem before reading its content, with the current table size as index,
   * so the n-th si element gets index n-1 and matches the v values of s-type cells.
   */
  private void readSharedStringItem(XmlPullParser r, String name) throws IOException, XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG, NAMESPACE, name);
    SharedStrings.SharedStringItem item=new SharedStrings.SharedStringItem(sharedStrings.size());
    sharedStrings.add(item);

    while ( r.next()!=XmlPullParser.END_TAG )
    {
      if ( r.getEventType()!=XmlPullParser.START_TAG )
        continue;
      String sName=r.getName();
      switch (sName)
      {
        case "phoneticPr":
          item.phonetic=readPhoneticPr(r,sName);
          break;
        case "r":
          item.addRun(readRichTextRun(r,sName));
          break;
        case "t":
          item.text=readRichText(r,sName);
          break;
        case "rPh":
          item.addPhoneticRun(readPhoneticRun(r,sName));
          break;
        default:
        {
          skipElement(r);
          break;
        }
      }
    }
  }

  /**
   * Reads a border and registers it under the given position in borders.
   */
  private Border readBorder(XmlPullParser r, String name,int index) throws IOException, XmlPullParserException
  {
    return readBorderBody(r,name,newBorder(index));
  }

  private void readSharedStrings(ZipInputStream zis) throws IOException, XmlPullParserException
  {
    readSst(newXmlParser(zis));
  }

  /**
   * Fills a Border from a border element. The Border constructor already holds left, right, top
   * and bottom sides with undefined style, so sides the element lacks stay undefined and are not
   * written back.
   */
  private Border readBorderBody(XmlPullParser r, String name, Border border) throws IOException, XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG,NAMESPACE,name);
    border.diagonalDown=readInt(r,"diagonalDown",border.diagonalDown);
    border.diagonalUp=readInt(r,"diagonalUp",border.diagonalUp);
    border.outline=readInt(r,"outline",border.outline);

    while ( r.next()!=XmlPullParser.END_TAG )
    {
      if ( r.getEventType()!=XmlPullParser.START_TAG )
        continue;
      String sName=r.getName();
      switch (sName)
      {
        case "vertical":
          border.vertical=readBorderSide(r,sName);
          break;
        case "bottom":
          border.bottom=readBorderSide(r,sName);
          break;
        case "diagonal":
          border.diagonal=readBorderSide(r,sName);
          break;
        case "top":
          border.top=readBorderSide(r,sName);
          break;
        case "left":
          border.left=readBorderSide(r,sName);
          break;
        case "right":
          border.right=readBorderSide(r,sName);
          break;
        case "horizontal":
          border.horizontal=readBorderSide(r,sName);
          break;
        default:
        {
          skipElement(r);
          break;
        }
      }
    }
    return border;
  }

  /**
   * Replaces the shared string table with one read from the sst root. count keeps the file's
   * reference count; uniqueCount is not read, since writeTo derives it from the items.
   */
  private void readSst(XmlPullParser r) throws IOException, XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG, NAMESPACE, "sst");
    sharedStrings=new SharedStrings();
    sharedStrings.count=readInt(r,"count",sharedStrings.count);

    while ( r.next()!=XmlPullParser.END_TAG )
    {
      if ( r.getEventType()!=XmlPullParser.START_TAG )
        continue;
      String sName=r.getName();
      if ( sName.equals("si") )
        readSharedStringItem(r,sName);
      else
      {
        skipElement(r);
      }
    }
  }

  /**
   * Resolves borderId against borders read so far; missing gives null, and an unmatched id gives a
   * detached Border holding the index.
   */
  private Border findBorder(XmlPullParser r, String name)
  {
    int index=readInt(r,name,-1);
    if ( index==-1 )
      return null;
    for(Border x:borders )
    {
      if ( x.index==index )
        return x;
    }
    return new Border(index);
  }

  /**
   * Reads sheetData, passing each row element to readRow.
   */
  private void readRows(XmlPullParser r, String name,Sheet sheet) throws IOException, XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG, NAMESPACE, name);
    while ( r.next()!=XmlPullParser.END_TAG )
    {
      if ( r.getEventType()!=XmlPullParser.START_TAG )
        continue;
      String sName=r.getName();
      if ( sName.equals("row") )
        readRow(r,sName,sheet);
      else
      {
        skipElement(r);
      }
    }
  }

  /**
   * Reads one border side named after its element (left, top, diagonal and so on) with its style
   * and optional color; that name is also the element name written back.
   */
  private BorderSide readBorderSide(XmlPullParser r, String name) throws IOException,XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG,NAMESPACE,name);
    BorderSide side=new BorderSide(name);
    side.setStyle(readString(r,"style",""));
    while ( r.next()!=XmlPullParser.END_TAG )
    {
      if ( r.getEventType()!=XmlPullParser.START_TAG )
        continue;
      String sName=r.getName();
      if ( sName.equals("color") )
        side.color=readColor(r,sName);
      else
      {
        skipElement(r);
      }
    }
    return side;
  }

  /**
   * Reads sheetFormatPr into the sheet's SheetFormat; defaultRowHeight keeps the 15 set by the
   * Sheet constructor when the file omits it.
   */
  private void readSheetFormat(XmlPullParser r, String name, SheetFormat sf) throws IOException, XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG, NAMESPACE, name);
    sf.baseColWidth=readInt(r,"baseColWidth",sf.baseColWidth);
    sf.customHeight=readInt(r,"customHeight",sf.customHeight);
    sf.defaultColWidth=readFloat(r,"defaultColWidth",sf.defaultColWidth);
    sf.defaultRowHeight=readFloat(r,"defaultRowHeight",sf.defaultRowHeight);
    sf.outlineLevelCol=readInt(r,"outlineLevelCol",sf.outlineLevelCol);
    sf.outlineLevelRow=readInt(r,"outlineLevelRow",sf.outlineLevelRow);
    sf.thickBottom=readInt(r,"thickBottom",sf.thickBottom);
    sf.thickTop=readInt(r,"thickTop",sf.thickTop);
    sf.zeroHeight=readInt(r,"zeroHeight",sf.zeroHeight);

    r.nextTag();
  }

  /**
   * Each border element gets its sibling position as index, matching borderId values.
   */
  private void readBorders(XmlPullParser r, String name) throws IOException, XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG, NAMESPACE, name);
    int index=0;
    while ( r.next()!=XmlPullParser.END_TAG )
    {
      if ( r.getEventType()!=XmlPullParser.START_TAG )
        continue;
      String sName=r.getName();
      if ( sName.equals("border") )
        readBorder(r,sName,index++);
      else
      {
        skipElement(r);
      }
    }
  }

  /**
   * Reads a sheetView. The view object is added to the sheet's list before its attributes are
   * read, after any views already in that list; attributes not present stay at -1 or null and are
   * left out when written.
   */
  private void readSheetView(XmlPullParser r, String name,Sheet sheet,SheetViews.SheetView view) throws IOException,XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG, NAMESPACE, name);

    sheet.sheetViews.views.add(view);

    view.colorId=readInt(r,"colorId",view.colorId);
    view.defaultGridColor=readInt(r,"defaultGridColor",view.defaultGridColor);
    view.rightToLeft=readInt(r,"rightToLeft",view.rightToLeft);
    view.topLeftCell=readString(r,"topLeftCell",view.topLeftCell);
    view.showGridLines=readInt(r,"showGridLines",view.showGridLines);
    view.showRowColHeaders=readInt(r,"showRowColHeaders",view.showRowColHeaders);
    view.showRuler=readInt(r,"showRuler",view.showRuler);
    view.showFormulas=readInt(r,"showFormulas",view.showFormulas);
    view.showOutlineSymbols=readInt(r,"showOutlineSymbols",view.showOutlineSymbols);
    view.showWhiteSpace=readInt(r,"showWhiteSpace",view.showWhiteSpace);
    view.showZeros=readInt(r,"showZeros",view.showZeros);
    view.tabSelected=readInt(r,"tabSelected",view.tabSelected);
    view.workbookViewId=readInt(r,"workbookViewId",view.workbookViewId);
    view.windowProtection=readInt(r,"windowProtection",view.windowProtection);
    view.view=readString(r,"view",view.view);
    view.zoomScale=readInt(r,"zoomScale",view.zoomScale);
    view.zoomScaleNormal=readInt(r,"zoomScaleNormal",view.zoomScaleNormal);
    view.zoomScalePageLayoutView=readInt(r,"zoomScalePageLayoutView",view.zoomScalePageLayoutView);
    view.zoomScaleSheetLayoutView=readInt(r,"zoomScaleSheetLayoutView",view.zoomScaleSheetLayoutView);

    // Child elements are kept as raw xml elements
    while ( r.next()!=XmlPullParser.END_TAG )
    {
      if ( r.getEventType()!=XmlPullParser.START_TAG )
        continue;
      String sName=r.getName();
      // The list is created on the first child, so views without children keep it null and write
      // no child elements.
      if ( view.extensions==null )
        view.extensions=new ArrayList<>();
      view.extensions.add(XmlWriter.readElement(r,sName));
    }
  }

  /**
   * Reads a c element into a new cell of row. The column comes from the letters of the r
   * reference, the style from cellFormats, and the t attribute picks the cell type that decides
   * how the v text is converted.
   */
  private void readCell(XmlPullParser r,String name, Sheet.Row row) throws IOException, XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG, NAMESPACE, name);
    // A reference such as "B3" gives column 1, since columnIndex skips the row digits; an absent r
    // gives "" and so column -1.
    Sheet.Cell c=row.createCell(Sheet.Column.columnIndex(readString(r,"r","")));
    c.style=findCellFormat(r,"s");
    c.cellMetadata=readInt(r,"cm",c.cellMetadata);
    c.valueMetadata=readInt(r,"vm",c.valueMetadata);
    c.phonetic=readInt(r,"ph",c.phonetic);
    String t=readString(r,"t","");
    // A missing t, or "n", maps to Number, and so does any t value not listed here.
    c.type=t.equals("str")?Sheet.Cell.CellType.StringX
            :t.equals("s")?Sheet.Cell.CellType.SharedString
            :t.equals("inlineStr")?Sheet.Cell.CellType.RichText
            :t.equals("e")?Sheet.Cell.CellType.Error
            :t.equals("d")?Sheet.Cell.CellType.Date
            :t.equals("b")?Sheet.Cell.CellType.Boolean:Sheet.Cell.CellType.Number;
    while ( r.next()!=XmlPullParser.END_TAG )
    {
      if ( r.getEventType()!=XmlPullParser.START_TAG )
        continue;
      String sName=r.getName();
      switch (sName)
      {
        case "f":
          c.formula=readCellFormula(r,sName);
          break;
        case "v":
        {
          // An empty or missing v leaves value null, so the cell is written back without a value.
          String v=readValueText(r,sName);
          Object value=v;
          if ( v!=null && v.length()>0 )
          {
            switch (c.type)
            {
              // Shared string cells keep the table index as an Integer, so v "4" refers to the
              // fifth si item; Number uses Double even for whole numbers, so "3" is held as 3.0.
              case SharedString:
                value=Integer.valueOf(v);
                break;
              case Number:
                value=Double.parseDouble(v);
                break;
              case Boolean:
                value=isTrue(v);
                break;
              case Date:
                value=parseDate(v);
                break;
              // StringX, Error and RichText keep the raw v text as a String.
              default:
                break;
            }
            c.value=value;
          }
          break;
        }
        case "is":
        {
          // An inline string is read as a single run: readRichTextRun handles the whole is
          // element, taking its t child as the text.
          Sheet.InlineString s=new Sheet.InlineString();
          s.addRun(readRichTextRun(r,sName));
          c.value=s;
          break;
        }
        default:
        {
          skipElement(r);
          break;
        }
      }
    }

    r.require(XmlPullParser.END_TAG, NAMESPACE, name);
  }

  private void readSheetViews(XmlPullParser r, String name,Sheet sheet) throws IOException,XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG, NAMESPACE, name);
    while ( r.next()!=XmlPullParser.END_TAG )
    {
      if ( r.getEventType()!=XmlPullParser.START_TAG )
        continue;
      String sName=r.getName();
      if ( sName.equals("sheetView") )
        readSheetView(r,sName,sheet,new SheetViews.SheetView());
      else
      {
        skipElement(r);
      }
    }
  }

  /**
   * Reads an xf element for either cellXfs or cellStyleXfs. fontId, fillId, borderId and numFmtId
   * are resolved against the lists filled so far, so sections that come later in styles.xml give
   * detached objects that still write back the same ids.
   */
  private void readCellFormat(XmlPullParser r, String name, CellFormat cf) throws IOException, XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG, NAMESPACE, name);
    cf.font=findFont(r,"fontId");
    cf.fill=findFill(r,"fillId");
    cf.border=findBorder(r,"borderId");
    cf.numberFormat=findNumFmt(r,"numFmtId");
    cf.parentFormat=readCellStyleRef(r,"xfId");

    cf.applyNumberFormat=readInt(r,"applyNumberFormat",cf.applyNumberFormat);
    cf.applyAlignment=readInt(r,"applyAlignment",cf.applyAlignment);
    cf.applyProtection=readInt(r,"applyProtection",cf.applyProtection);
    cf.applyFont=readInt(r,"applyFont",cf.applyFont);
    cf.applyFill=readInt(r,"applyFill",cf.applyFill);
    cf.applyBorder=readInt(r,"applyBorder",cf.applyBorder);
    cf.pivotButton=readInt(r,"pivotButton",cf.pivotButton);
    cf.quotePrefix=readInt(r,"quotePrefix",cf.quotePrefix);

    while ( r.next()!=XmlPullParser.END_TAG )
    {
      if ( r.getEventType()!=XmlPullParser.START_TAG )
        continue;
      String sName=r.getName();
      switch(sName)
      {
        case "protection":
          cf.protection=readProtection(r,sName);
          break;
        case "alignment":
          cf.alignment=readAlignment(r,sName);
          break;
        default:
          skipElement(r);
          break;
      }
    }
  }

  /**
   * Reads one gradient stop with its position and optional color child.
   */
  private CellFill.GradientFill.GradientStop readGradientStop(XmlPullParser r,String name) throws IOException,XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG,NAMESPACE,name);

    CellFill.GradientFill.GradientStop stop=new CellFill.GradientFill.GradientStop();
    stop.position=readInt(r,"position",stop.position);

    while ( r.next()!=XmlPullParser.END_TAG )
    {
      if ( r.getEventType()!=XmlPullParser.START_TAG )
        continue;
      String sName=r.getName();
      if ( sName.equals("color") )
        stop.color=readColor(r,sName);
      else
      {
        skipElement(r);
      }
    }

    return stop;
  }

  /**
   * Each xf under cellXfs gets its sibling position as index, matching the s values on cells.
   */
  private void readCellFormats(XmlPullParser r, String name) throws IOException,XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG, NAMESPACE, name);
    int index=0;
    while ( r.next()!=XmlPullParser.END_TAG )
    {
      if ( r.getEventType()!=XmlPullParser.START_TAG )
        continue;
      String sName=r.getName();
      if ( sName.equals("xf") )
        readCellFormat(r,sName,newCellFormat(index++));
      else
      {
        skipElement(r);
      }
    }
  }

  /**
   * Returns the text content of the current element and leaves the parser on its end tag: for
   * "<v>12</v>" it returns "12", and for an empty "<v></v>" next() already lands on the end tag,
   * giving "".
   */
  private String readText(XmlPullParser r) throws IOException, XmlPullParserException
  {
    String text;
    if ( r.next()==XmlPullParser.TEXT )
    {
      text=r.getText();
      r.nextTag();
    }
    else
      text="";
    return text;
  }

  /**
   * Reads one cellStyle; xfId stays a plain number pointing into cellStyleFormats rather than a
   * resolved object.
   */
  private void readCellStyle(XmlPullParser r, String name) throws IOException, XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG, NAMESPACE, name);
    CellStyle cs=new CellStyle();
    cellStyles.add(cs);
    cs.builtinId=readInt(r,"builtinId",cs.builtinId);
    cs.customBuiltin=readInt(r,"customBuiltin",cs.customBuiltin);
    cs.hidden=readInt(r,"hidden",cs.hidden);
    cs.iLevel=readInt(r,"iLevel",cs.iLevel);
    cs.name=readString(r,"name",cs.name);
    cs.xfId=readInt(r,"xfId",cs.xfId);

    r.nextTag();
  }

  /**
   * Like readText, but also confirms the parser ends on the closing tag of name.
   */
  private String readValueText(XmlPullParser r, String name) throws IOException, XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG, NAMESPACE, name);

    String text=readText(r);

    r.require(XmlPullParser.END_TAG, NAMESPACE, name);

    return text;
  }

  private void readCellStyles(XmlPullParser r, String name) throws IOException, XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG, NAMESPACE, name);
    while ( r.next()!=XmlPullParser.END_TAG )
    {
      if ( r.getEventType()!=XmlPullParser.START_TAG )
        continue;
      String sName=r.getName();
      if ( sName.equals("cellStyle") )
        readCellStyle(r,sName);
      else
      {
        skipElement(r);
      }
    }
  }

  /**
   * Resolves a style index against cellFormats. A missing attribute gives null; an index not yet
   * read, as when a worksheet comes before styles.xml in the zip, gives a detached CellFormat with
   * that index, which writes back the same s value but carries no font, fill or border.
   */
  private CellFormat findCellFormat(XmlPullParser r,String attribute)
  {
    int index=readInt(r,attribute,-1);
    if ( index==-1 )
      return null;
    for(CellFormat x:cellFormats )
    {
      if ( x.index==index )
        return x;
    }
    return new CellFormat(index);
  }

  /**
   * Reads one col element. The Column is created with its position among the cols children, and
   * min and max from the file then replace the values derived from that position. bestFit is read
   * with -1 as default, so it is written back only when the file had it.
   */
  private void readColumn(XmlPullParser r, String name,Sheet sheet,int index) throws IOException, XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG, NAMESPACE, name);
    Sheet.Column col=sheet.addColumn(index);
    col.min=readInt(r,"min",col.min);
    col.max=readInt(r,"max",col.max);
    col.width=readFloat(r,"width",col.width);
    col.customWidth=readInt(r,"customWidth",col.customWidth);
    col.bestFit=readInt(r,"bestFit",-1);
    col.hidden=readInt(r,"hidden",col.hidden);
    col.style=findCellFormat(r,"style");
    col.collapsed=readInt(r,"collapsed",col.collapsed);
    col.outlineLevel=readInt(r,"outlineLevel",col.outlineLevel);
    col.phonetic=readInt(r,"phonetic",col.phonetic);

    r.nextTag();
  }

  private void readStyles(ZipInputStream zis) throws IOException, XmlPullParserException
  {
    readStyleSheet(newXmlParser(zis));
  }

  /**
   * Reads a color element, keeping only the first of indexed, rgb, theme, tint and auto that is
   * present; a color with both theme and tint keeps only the theme. The finally step moves onto
   * the element's end tag on every path, so callers need not advance.
   */
  private Color readColor(XmlPullParser r, String name) throws IOException,XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG,NAMESPACE,name);

    try
    {
      int indexed=readInt(r,"indexed",-1);
      if ( indexed!=-1 )
        return new Color(Color.IndexedColor.fromIndex(indexed));
      String rgb=readString(r,"rgb","");
      if ( rgb.length()>0 )
        return new Color(rgb);
      int theme=readInt(r,"theme",-1);
      if ( theme!=-1 )
        return new Color(theme);
      float tint=readFloat(r,"tint",0f);
      if ( tint!=0f )
        return new Color(tint);
      return new Color(readBoolean(r,"auto",false));
    }
    finally
    {
      r.nextTag();
    }
  }

  /**
   * Dispatches each styleSheet section to its reader; sections not listed here are skipped and are
   * not written back.
   */
  private void readStyleSheet(XmlPullParser r) throws IOException, XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG, NAMESPACE, "styleSheet");

    while ( r.next()!=XmlPullParser.END_TAG )
    {
      if ( r.getEventType()!=XmlPullParser.START_TAG )
        continue;
      String sName=r.getName();
      switch(sName)
      {
        case "numFmts":
          readNumFmts(r,sName);
          break;
        case "colors":
          readColors(r,sName);
          break;
        case "cellStyles":
          readCellStyles(r,sName);
          break;
        case "cellStyleXfs":
          readCellStyleFormats(r,sName);
          break;
        case "dxfs":
          readDxfs(r,sName);
          break;
        case "borders":
          readBorders(r,sName);
          break;
        case "fills":
          readFills(r,sName);
          break;
        case "fonts":
          readFonts(r,sName);
          break;
        case "tableStyles":
          readTableStyles(r,sName);
          break;
        case "cellXfs":
          readCellFormats(r,sName);
          break;
        default:
          skipElement(r);
          break;
      }
    }
  }

  /**
   * Creates a border with the index taken from the file's order and appends it.
   */
  private Border newBorder(int index)
  {
    Border border=new Border(index);
    borders.add(border);
    return border;
  }

  /**
   * Starts a fresh Colors holder, so only colors from this file are written back.
   */
  private void readColors(XmlPullParser r, String name) throws IOException, XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG,NAMESPACE,name);

    colors=new Colors();

    while ( r.next()!=XmlPullParser.END_TAG )
    {
      if ( r.getEventType()!=XmlPullParser.START_TAG )
        continue;
      String sName=r.getName();
      switch (sName)
      {
        case "mruColors":
          readMruColors(r,sName);
          break;
        case "indexedColors":
          readIndexedColors(r,sName);
          break;
        default:
          skipElement(r);
          break;
      }
    }
  }

  /**
   * Reads a tableStyle and adds it to tableStyles, which readTableStyles has just created.
   */
  private void readTableStyle(XmlPullParser r,String name) throws IOException,XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG, NAMESPACE, name);

    TableStyles.TableStyle style=new TableStyles.TableStyle();
    tableStyles.addStyle(style);

    style.name=readString(r,"name",style.name);
    style.pivot=readInt(r,"pivot",style.pivot);
    style.table=readInt(r,"table",style.table);

    while ( r.next()!=XmlPullParser.END_TAG )
    {
      if ( r.getEventType()!=XmlPullParser.START_TAG )
        continue;
      String sName=r.getName();
      if ( sName.equals("tableStyleElement") )
        readTableStyleElement(r,sName,style);
      else
      {
        skipElement(r);
      }
    }
  }

  private CellFormat newCellFormat(int index)
  {
    CellFormat f=new CellFormat(index);
    cellFormats.add(f);
    return f;
  }

  /**
   * Adds one indexedColors entry; an rgbColor without rgb adds nothing.
   */
  private void readRgbColor(XmlPullParser r, String name) throws IOException, XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG,NAMESPACE,name);
    String rgb=readString(r,"rgb","");
    if ( !rgb.equals("") )
      colors.addIndexedColor(rgb);

    r.nextTag();
  }

  /**
   * Reads a tableStyleElement; its dxfId is resolved against the dxfs read so far.
   */
  private void readTableStyleElement(XmlPullParser r,String name,TableStyles.TableStyle parentStyle) throws IOException,XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG,NAMESPACE,name);

    TableStyles.TableStyle.TableStyleElement e=new TableStyles.TableStyle.TableStyleElement();
    parentStyle.elements.add(e);
    e.dxf=readDxfRef(r,"dxfId");
    e.size=readInt(r,"size",e.size);
    e.type=readString(r,"type",e.type);
    r.nextTag();
  }

  /**
   * Creates a drawing numbered one past the last drawing in the list, or 1 when there is none, and
   * registers it: with drawings 1 and 2 present the new one is 3.
   */
  private Drawing newDrawing()
  {
    int index=0;
    if ( drawings.size()>0 )
      index=drawings.get(drawings.size()-1).index;
    Drawing drawing=new Drawing(++index);
    drawings.add(drawing);
    return drawing;
  }

  private void readIndexedColors(XmlPullParser r, String name) throws IOException, XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG,NAMESPACE,name);
    while ( r.next()!=XmlPullParser.END_TAG )
    {
      if ( r.getEventType()!=XmlPullParser.START_TAG )
        continue;
      String sName=r.getName();
      if ( sName.equals("rgbColor") )
        readRgbColor(r,sName);
      else
      {
        skipElement(r);
      }
    }
  }

  private void readTableStyles(XmlPullParser r,String name) throws IOException,XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG,NAMESPACE,name);

    tableStyles=new TableStyles();
    tableStyles.defaultPivotStyle=readString(r,"defaultPivotStyle",tableStyles.defaultPivotStyle);
    tableStyles.defaultTableStyle=readString(r,"defaultTableStyle",tableStyles.defaultTableStyle);

    while ( r.next()!=XmlPullParser.END_TAG )
    {
      if ( r.getEventType()!=XmlPullParser.START_TAG )
        continue;
      String sName=r.getName();
      if ( sName.equals("tableStyle") )
        readTableStyle(r,sName);
      else
      {
        skipElement(r);
      }
    }
  }

  /**
   * Reads a t element. The attribute name "xml:space" is matched literally because namespace
   * processing is off; "preserve" is kept so writeTo emits it again.
   */
  private RichTextRun readRichText(XmlPullParser r, String name) throws IOException, XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG, NAMESPACE, name);
    RichTextRun rt=new RichTextRun();
    if ( readString(r,"xml:space","").equals("preserve") )
      rt.preserve=true;
    rt.text=readText(r);
    r.require(XmlPullParser.END_TAG, NAMESPACE, name);
    return rt;
  }

  private void readMruColors(XmlPullParser r, String name) throws IOException, XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG,NAMESPACE,name);
    while ( r.next()!=XmlPullParser.END_TAG )
    {
      if ( r.getEventType()!=XmlPullParser.START_TAG )
        continue;
      if ( r.getName().equals("color") )
        colors.addMruColor(readColor(r,"color"));
      else
      {
        skipElement(r);
      }
    }
  }

  private void readWorkbookPart(ZipInputStream zis) throws IOException, XmlPullParserException
  {
    readWorkbook(newXmlParser(zis));
  }

  /**
   * Gives each col child its position among the cols children as Column index.
   */
  private void readCols(XmlPullParser r, String name,Sheet sheet) throws IOException, XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG, NAMESPACE, name);
    int index=0;
    while ( r.next()!=XmlPullParser.END_TAG )
    {
      if ( r.getEventType()!=XmlPullParser.START_TAG )
        continue;
      String sName=r.getName();
      if ( sName.equals("col") )
        readColumn(r,sName,sheet,index++);
      else
      {
        skipElement(r);
      }
    }
  }

  /**
   * Reads workbook.xml; only the sheets list is used and every other section is skipped.
   */
  private void readWorkbook(XmlPullParser r) throws IOException,XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG, NAMESPACE, "workbook");

    while ( r.next()!=XmlPullParser.END_TAG )
    {
      if ( r.getEventType()!=XmlPullParser.START_TAG )
        continue;
      String sName=r.getName();
      if ( sName.equals("sheets") )
        readSheets(r,sName);
      else
      {
        skipElement(r);
      }
    }
  }

  private CellFill newFillPlaceholder(int index)
  {
    CellFill fill=new CellFill(index);
    fills.add(fill);
    return fill;
  }

  /**
   * Reads the drawing element: an r:id such as "rId2" links the sheet to drawing 2 through
   * drawingAt. Ids not made of rId plus a number leave the sheet without a drawing.
   */
  private void readSheetRelationship(XmlPullParser r, String name, Sheet sheet) throws IOException, XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG, NAMESPACE, name);
    String id=readString(r,"r:id","");
    if ( id.startsWith("rId") )
    {
      try
      {
        sheet.drawing=drawingAt(Integer.parseInt(id.substring(3)));
      }
      catch (Throwable ignored){}
    }
    r.nextTag();
  }

  /**
   * Records one sheet entry and renames any sheet already read with that id, covering zip files
   * where worksheet parts precede workbook.xml.
   */
  private void readSheetEntry(XmlPullParser r, String name) throws IOException,XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG, NAMESPACE, name);
    SheetRef sheetRef=new SheetRef();
    sheetRef.sheetId=readInt(r,"sheetId",sheetRef.sheetId);
    sheetRef.name=readString(r,"name",sheetRef.name);
    sheetEntries.add(sheetRef);

    for(Sheet s:sheets )
    {
      if ( s.sheetId==sheetRef.sheetId )
        s.name=sheetRef.name;
    }

    r.nextTag();
  }

  private CellFill readFillBodyEntry(XmlPullParser r,String name,int index) throws IOException, XmlPullParserException
  {
    return readFillBody(r,name,newFillPlaceholder(index));
  }

  /**
   * Starts a new entry list each time a sheets element is read.
   */
  private void readSheets(XmlPullParser r, String name) throws IOException,XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG, NAMESPACE, name);
    sheetEntries=new ArrayList<>();

    while ( r.next()!=XmlPullParser.END_TAG )
    {
      if ( r.getEventType()!=XmlPullParser.START_TAG )
        continue;
      String sName=r.getName();
      if ( sName.equals("sheet") )
        readSheetEntry(r,sName);
      else
      {
        skipElement(r);
      }
    }
  }

  private CellFont newFont(int index)
  {
    CellFont font=new CellFont(index);
    fonts.add(font);
    return font;
  }

  /**
   * Fills a CellFill from a fill element's patternFill or gradientFill child.
   */
  private CellFill readFillBody(XmlPullParser r, String name, CellFill fill) throws IOException, XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG,NAMESPACE,name);

    while ( r.next()!=XmlPullParser.END_TAG )
    {
      if ( r.getEventType()!=XmlPullParser.START_TAG )
        continue;
      String sName=r.getName();
      switch (sName)
      {
        case "patternFill":
          fill.pattern=readPatternFill(r,sName);
          break;
        case "gradientFill":
          fill.gradient=readGradientFill(r,sName);
          break;
        default:
        {
          skipElement(r);
          break;
        }
      }
    }
    return fill;
  }

  /**
   * The number from the part name becomes the sheetId.
   */
  private void readSheetXml(ZipInputStream zis, int index) throws IOException,XmlPullParserException
  {
    readWorksheet(newXmlParser(zis),index);
  }

  private Dxf newDxf(int index)
  {
    Dxf dxf=new Dxf(index);
    dxfs.add(dxf);
    return dxf;
  }

  /**
   * Resolves fillId in the same way as findBorder does for borders.
   */
  private CellFill findFill(XmlPullParser r, String name)
  {
    int index=readInt(r,name,-1);
    if ( index==-1 )
      return null;
    for(CellFill x:fills )
    {
      if ( x.index==index )
        return x;
    }
    return new CellFill(index);
  }

  /**
   * Creates the sheet with the id from its part name, then reads the known sections into it; every
   * other top-level element is kept as a raw XmlElement and written back by Sheet.writeTo.
   */
  private void readWorksheet(XmlPullParser r,int index) throws IOException,XmlPullParserException
  {
    Sheet sheet=newSheetWithId(index);

    // Set final name using entry from 'sheets' in 'workbook.xml'
    if ( sheetEntries!=null )
    {
      for (SheetRef ref : sheetEntries)
      {
        if ( ref.sheetId==index )
          sheet.name=ref.name;
      }
    }

    r.require(XmlPullParser.START_TAG, NAMESPACE, "worksheet");

    while ( r.next()!=XmlPullParser.END_TAG )
    {
      if ( r.getEventType()!=XmlPullParser.START_TAG )
        continue;
      String sName=r.getName();
      switch (sName)
      {
        case "sheetViews":
          readSheetViews(r,sName,sheet);
          break;
        case "sheetFormatPr":
          readSheetFormat(r,sName,sheet.sheetFormat);
          break;
        case "mergeCells":
          readMergeCells(r,sName,sheet);
          break;
        case "printOptions":
          // A PrintOptions object exists only when the element is present, so sheets without it
          // write none; pageSetup below follows the same rule.
          sheet.printOptions=new PrintOptions();
          readPrintOptions(r,sName,sheet.printOptions);
          break;
        case "pageMargins":
          readPageMargins(r,sName,sheet.pageMargins);
          break;
        case "cols":
          readCols(r,sName,sheet);
          break;
        case "pageSetup":
          sheet.pageSetup=new PageSetup();
          readPageSetup(r,sName,sheet.pageSetup);
          break;
        case "sheetData":
          readRows(r,sName,sheet);
          break;
        case "drawing":
          readSheetRelationship(r,sName,sheet);
          break;
        default:
        { // All other elements are stored as xml elements and written back as they are
          if ( sheet.extraElements==null )
            sheet.extraElements=new ArrayList<>();
          sheet.extraElements.add(XmlWriter.readElement(r,sName));
          break;
        }
      }
    }
  }

  private CellFormat newCellStyleFormat(int index)
  {
    CellFormat cellFormat=new CellFormat(index);
    cellStyleFormats.add(cellFormat);
    return cellFormat;
  }

  /**
   * Each fill element gets its sibling position as index, matching fillId values.
   */
  private void readFills(XmlPullParser r, String name) throws IOException,XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG, NAMESPACE, name);
    int index=0;
    while ( r.next()!=XmlPullParser.END_TAG )
    {
      if ( r.getEventType()!=XmlPullParser.START_TAG )
        continue;
      String sName=r.getName();
      if ( sName.equals("fill") )
        readFillBodyEntry(r,sName,index++);
      else
      {
        skipElement(r);
      }
    }
  }

  /**
   * Creates a pull parser on the zip entry. Namespace processing is off so prefixed names stay
   * whole, a null encoding lets the parser detect it, and nextTag moves to the root start tag that
   * each reader's first require expects.
   */
  private XmlPullParser newXmlParser(ZipInputStream zis) throws IOException, XmlPullParserException
  {
    XmlPullParser parser=Xml.newPullParser();
    parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces",false);
    parser.setInput(zis,null);
    parser.nextTag();
    return parser;
  }

  private CellFont readFont(XmlPullParser r, String sName,int index) throws IOException, XmlPullParserException
  {
    return readFontBody(r,sName,newFont(index));
  }

  /**
   * Reads a font element into font, with the same nextTag pattern as readRunStyle.
   */
  private CellFont readFontBody(XmlPullParser r,String name,CellFont font) throws IOException,XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG, NAMESPACE, name);

    while ( r.next()!=XmlPullParser.END_TAG )
    {
      if ( r.getEventType()!=XmlPullParser.START_TAG )
        continue;
      String sName=r.getName();
      switch (sName)
      {
        case "vertAlign":
          font.vertAlign=readString(r,"val","");
          break;
        case "extend":
          font.extend=readBoolean(r,"val",true);
          break;
        case "family":
          font.family=readInt(r,"val",font.family);
          break;
        case "outline":
          font.outline=readBoolean(r,"val",true);
          break;
        case "scheme":
          font.scheme=readString(r,"val",font.scheme);
          break;
        case "shadow":
          font.shadow=readBoolean(r,"val",true);
          break;
        case "strike":
          font.strike=readBoolean(r,"val",true);
          break;
        case "condense":
          font.condense=readBoolean(r,"val",true);
          break;
        case "b":
          font.bold=readBoolean(r,"val",true);
          break;
        case "i":
          font.italic=readBoolean(r,"val",true);
          break;
        case "u":
          font.underline=readBoolean(r,"val",true);
          break;
        case "sz":
          font.size=readInt(r,"val",font.size);
          break;
        case "name":
          font.name=readString(r,"val","");
          break;
        case "color":
          font.color=readColor(r,sName);
          continue;
        case "charset":
          font.charset=readInt(r,"val",font.charset);
          break;
        default:
          skipElement(r);
          continue;
      }
      r.nextTag();
    }
    return font;
  }

  /**
   * Resolves fontId against fonts read so far, in the same way as findBorder.
   */
  private CellFont findFont(XmlPullParser r, String name)
  {
    int index=readInt(r,name,-1);
    if ( index==-1 )
      return null;
    for(CellFont x:fonts )
    {
      if ( x.index==index )
        return x;
    }
    return new CellFont(index);
  }

  private void readFonts(XmlPullParser r, String name) throws IOException,XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG, NAMESPACE, name);
    int index=0;
    while ( r.next()!=XmlPullParser.END_TAG )
    {
      if ( r.getEventType()!=XmlPullParser.START_TAG )
        continue;
      String sName=r.getName();
      if ( sName.equals("font") )
        readFont(r,sName,index++);
      else
      {
        skipElement(r);
      }
    }
  }

  /**
   * Skips the current element with all its descendants by counting depth from 1: each start tag
   * adds one and each end tag subtracts one, so the loop stops on the element's own end tag and
   * the caller's next() reaches the following sibling. Called off a start tag it throws
   * IllegalStateException.
   */
  private void skipElement(XmlPullParser r) throws IOException, XmlPullParserException
  {
    if ( r.getEventType()!=XmlPullParser.START_TAG )
      throw new IllegalStateException();
    StringBuilder skipped=new StringBuilder();
    skipped.append("<");
    skipped.append(r.getName());
    int depth=1;
    while ( depth!=0 )
    {
      int next=r.next();
      if ( next==XmlPullParser.START_TAG )
      {
        depth++;
        skipped.append(">\n   <");
        skipped.append(r.getName());
        for(int i=0;i<r.getAttributeCount();i++)
        {
          skipped.append(" ");
          skipped.append(r.getAttributeName(i));
          skipped.append("=");
          skipped.append(r.getAttributeValue(i));
        }
      }
      else if ( next==XmlPullParser.END_TAG )
      {
        depth--;
        skipped.append("</");
        skipped.append(r.getName());
        skipped.append(">");
      }
      else if ( next==XmlPullParser.TEXT )
        skipped.append(r.getText());
    }
  }

  /**
   * Reads a dxf. Its parts are built with index -1 and are not added to the workbook lists,
   * because Dxf.writeTo writes them inline rather than by id.
   */
  private void readDxfBody(XmlPullParser r, String name, Dxf dxf) throws IOException, XmlPullParserException
  {
    r.require(XmlPullParser.START_TAG, NAMESPACE, name);
    while ( r.next()!=XmlPullParser.END_TAG )
    {
      if ( r.getEventType()!=XmlPullParser.START_TAG )
        continue;
      String sName=r.getName();
      switch (sName)
      {
        case "protection":
          dxf.protection=readProtection(r,sName);
          break;
        case "border":
          dxf.border=readBorderBody(r,sName,new Border(-1));
          break;
        case "numFmt":
          dxf.numberFormat=readNumFmt(r,sName,new NumberFormat());
          break;
        case "fill":
          dxf.fill=readFillBody(r,sName,new CellFill(-1));
          break;
        case "font":
          dxf.font=readFontBody(r,sName,new CellFont(-1));
          break;
        case "alignment":
          dxf.alignment=readAlignment(r,sName);
          break;
        default:
          skipElement(r);
          break;
      }
    }
  }

  /**
   * Adds a sheet with the next free id; a null or empty name keeps the default "Sheet" plus id.
   */
  public Sheet newNamedSheet(String name)
  {
    Sheet sheet=newSheet();
    if ( name!=null && name.length()>0 )
      sheet.name=name;
    return sheet;
  }

  /**
   * Creates the shared bold font on first call by copying the base font settings; later calls
   * return the same entry.
   */
  public CellFont boldFont()
  {
    if ( boldFontStyle==null )
    {
      boldFontStyle=newFontStyle();
      boldFontStyle.bold=true;
    }
    return boldFontStyle;
  }

  /**
   * Creates the header format once: bold font and a new border whose top side is medium. Only the
   * top side has a style, so the other sides are not written.
   */
  public CellFormat headerStyle()
  {
    if ( headerFormat==null )
    {
      headerFormat=newCellFormatWithFont(boldFont());
      headerFormat.border=newBorderStyle();
      headerFormat.border.top.style=BorderSide.BorderStyle.medium;
    }
    return headerFormat;
  }

  /**
   * Creates the title format once: bold, vertically centred, a medium bottom border and a solid
   * "#F8F8F8" fill, which Color stores as "FFF8F8F8".
   */
  public CellFormat titleStyle()
  {
    if ( titleFormat==null )
    {
      titleFormat=newCellFormatWithFont(boldFont());
      titleFormat.alignment=new CellAlignment(CellAlignment.VerticalAlignment.Center);
      titleFormat.border=newBorderStyle();
      titleFormat.border.bottom.style=BorderSide.BorderStyle.medium;
      titleFormat.fill=newSolidFill(new Color("#F8F8F8"));
    }
    return titleFormat;
  }

  /**
   * Returns null when index is past the end; a negative index throws from List.get.
   */
  public Sheet getSheet(int index)
  {
    if ( index<sheets.size() )
      return sheets.get(index);
    return null;
  }

  /**
   * Searches by sheetId, which can differ from the sheet's position.
   */
  public Sheet findSheetById(int sheetId)
  {
    for ( Sheet s:sheets )
    {
      if ( s.sheetId==sheetId )
        return s;
    }
    return null;
  }

  public int sheetCount()
  {
    return sheets.size();
  }

  /**
   * One more than the largest sheetId present, or 1 for an empty workbook; removing a sheet frees
   * its id only when it held the largest.
   */
  private int nextSheetId()
  {
    int id=0;
    for(Sheet s:sheets)
      id=Math.max(id,s.sheetId);
    return id+1;
  }

  /**
   * Opens uri read-only through the content resolver and loads it; the stream is closed whether or
   * not loading succeeds.
   */
  public boolean load(Context context, Uri uri) throws IOException, XmlPullParserException
  {
    FileInputStream stream=null;
    try
    {
      ParcelFileDescriptor descriptor=context.getContentResolver().openFileDescriptor(uri,"r");
      stream=new FileInputStream(descriptor.getFileDescriptor());
      return loadStream(stream);
    }
    finally
    {
      closeQuietly(stream);
    }
  }

  /**
   * Same as load but from a file path.
   */
  public boolean loadFile(String path) throws IOException, XmlPullParserException
  {
    FileInputStream stream=null;
    try
    {
      stream=new FileInputStream(path);
      return loadStream(stream);
    }
    finally
    {
      closeQuietly(stream);
    }
  }

  public Sheet copySheet(int index,String name)
  {
    // index must name an existing sheet; otherwise getSheet returns null and copy() fails with
    // NullPointerException. The copy gets one more than the largest sheetId at the time of the call.
    Sheet sheet=getSheet(index).copy();
    // Sheet.copy returns a sheet that is in no list; adding it here makes it the last sheet and
    // part of the next save.
    sheets.add(sheet);
    sheet.name=name;
    return sheet;
  }

  /**
   * Appends a border whose index is the current list size, so its index and position agree.
   */
  public Border newBorderStyle()
  {
    Border border=new Border(borders.size());
    borders.add(border);
    return border;
  }

  /**
   * Appends a solid fill with color as foreground.
   */
  public CellFill newSolidFill(Color color)
  {
    return addFill(new CellFill.PatternFill(CellFill.FillPattern.solid,color));
  }

  /**
   * Appends a fill whose index is the current list size.
   */
  public CellFill addFill(CellFill.PatternFill pattern)
  {
    CellFill cellFill=new CellFill(fills.size(),pattern);
    fills.add(cellFill);
    return cellFill;
  }

  public CellFill newPatternFill(CellFill.FillPattern pattern)
  {
    return addFill(new CellFill.PatternFill(pattern));
  }

  /**
   * Creates a font copying color, size, name, family and scheme from baseFont; the Color object is
   * shared, not copied, and bold and italic start false.
   */
  public CellFont newFontStyle()
  {
    CellFont font=new CellFont(fonts.size());
    font.color=baseFont.color;
    font.size=baseFont.size;
    font.name=baseFont.name;
    font.family=baseFont.family;
    font.scheme=baseFont.scheme;
    fonts.add(font);
    return font;
  }

  /**
   * Each call appends a new cell format using the base font, default fill and default border;
   * nothing is reused.
   */
  public CellFormat newDefaultCellStyle()
  {
    return newCellFormatWithFill(baseFont,defaultFill,defaultBorder);
  }

  /**
   * Removes by position; the remaining sheets keep their sheetId and relId, so their part names
   * and relationship ids stay as they were.
   */
  public void removeSheet(int index)
  {
    if ( index<sheets.size() )
      sheets.remove(index);
  }

  public CellFormat newCellFormatWithFont(CellFont font)
  {
    return newCellFormatWithFill(font,defaultFill,defaultBorder);
  }

  /**
   * Opens uri in "wt" mode, writing from the start and truncating old content, then writes the
   * package. write closes the stream itself; the close in finally also covers a write that throws.
   */
  public boolean save(Context context, Uri uri) throws IOException
  {
    OutputStream out=context.getContentResolver().openOutputStream(uri,"wt");
    try
    {
      return write(context,out);
    }
    finally
    {
      closeQuietly(out);
    }
  }

  /**
   * Appends a cell format with the given parts; its index is its list position and is the value
   * cells store as s.
   */
  public CellFormat newCellFormatWithFill(CellFont font, CellFill fill, Border border)
  {
    CellFormat f=new CellFormat(cellFormats.size(),font,fill,border);
    cellFormats.add(f);
    return f;
  }

  /**
   * Writes the whole package. Parts go into a zip held in memory and are copied to out only after
   * zos.finish, so out receives nothing if an earlier step throws. Returns false only for a null
   * out; after a successful write out is closed.
   */
  public boolean write(Context context, OutputStream out) throws IOException
  {
    if ( out==null )
      return false;
    ByteArrayOutputStream buffer=new ByteArrayOutputStream();
    ZipOutputStream zos=new ZipOutputStream(buffer);

    // Content types: defaults per extension, overrides for the fixed parts, then one override per
    // sheet and one per drawing attached to a sheet.
    XmlWriter contentTypes=new XmlWriter(false);
    contentTypes.beginNamespacedElement("Types","http://schemas.openxmlformats.org/package/2006/content-types");
    contentTypes.openTag("Default").attribute("ContentType","application/vnd.openxmlformats-package.relationships+xml")
            .attribute("Extension","rels").closeStartTag();
    contentTypes.openTag("Default").attribute("ContentType","application/xml").attribute("Extension","xml").closeStartTag();
    contentTypes.openTag("Default").attribute("ContentType","image/png").attribute("Extension","png").closeStartTag();
    contentTypes.openTag("Override").attribute("ContentType","application/vnd.openxmlformats-officedocument.extended-properties+xml")
            .attribute("PartName","/docProps/app.xml").closeStartTag();
    contentTypes.openTag("Override").attribute("ContentType","application/vnd.openxmlformats-package.core-properties+xml")
            .attribute("PartName","/docProps/core.xml").closeStartTag();
    contentTypes.openTag("Override")
            .attribute("ContentType","application/vnd.openxmlformats-officedocument.spreadsheetml.sharedStrings+xml")
            .attribute("PartName","/xl/sharedStrings.xml").closeStartTag();
    contentTypes.openTag("Override").attribute("ContentType","application/vnd.openxmlformats-officedocument.spreadsheetml.styles+xml")
            .attribute("PartName","/xl/styles.xml").closeStartTag();
    contentTypes.openTag("Override").attribute("ContentType","application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml")
            .attribute("PartName","/xl/workbook.xml").closeStartTag();
    for(Sheet sheet:sheets)
    {
      contentTypes.openTag("Override")
              .attribute("ContentType","application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml")
              .attribute("PartName","/xl/worksheets/sheet"+sheet.sheetId+".xml").closeStartTag();
      if ( sheet.hasDrawing() )
      {
        contentTypes.openTag("Override").attribute("ContentType","application/vnd.openxmlformats-officedocument.drawing+xml")
                .attribute("PartName","/xl/drawings/drawing"+sheet.drawing.index+".xml").closeStartTag();
      }
    }
    contentTypes.endElement();
    contentTypes.writeZip(zos,"[Content_Types].xml");

    // app.xml carries the Application name only when application is set.
    XmlWriter app=new XmlWriter();
    app.beginNamespacedElement("Properties","http://schemas.openxmlformats.org/officeDocument/2006/extended-properties");
    if ( application!=null )
      app.stringElement("Application",application);
    app.endElement();
    app.writeZip(zos,"docProps/app.xml");

    XmlWriter core=new XmlWriter(false);
    core.startTag("cp:coreProperties").increaseIndent()
            .attributeOnNewLine("xmlns:cp","http://schemas.openxmlformats.org/package/2006/metadata/core-properties")
            .attributeOnNewLine("xmlns:dc","http://purl.org/dc/elements/1.1/").attributeOnNewLine("xmlns:dcterms","http://purl.org/dc/terms/")
            .attributeOnNewLine("xmlns:dcmitype","http://purl.org/dc/dcmitype/")
            .attributeOnNewLine("xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance").beginContent().decreaseIndent();
    // The creation time is formatted in UTC, so the literal Z suffix matches the zone used.
    SimpleDateFormat createdFormat=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    createdFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    core.simpleElement("dcterms:created","xsi:type","dcterms:W3CDTF",
            createdFormat.format(Calendar.getInstance().getTime()));
    if ( creator!=null )
      core.stringElement("dc:creator",creator);
    core.endElement();
    core.writeZip(zos,"docProps/core.xml");

    // Package relationships: rId1 to rId3 point at the workbook, app and core parts.
    XmlWriter rels=new XmlWriter(false);
    rels.beginNamespacedElement("Relationships","http://schemas.openxmlformats.org/package/2006/relationships");
    rels.openTag("Relationship").increaseIndent().attributeOnNewLine("Id","rId1").attribute("Target","xl/workbook.xml")
            .attributeOnNewLine("Type","http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument").closeStartTag().decreaseIndent();
    rels.openTag("Relationship").increaseIndent().attributeOnNewLine("Id","rId2").attribute("Target","docProps/app.xml")
            .attributeOnNewLine("Type","http://schemas.openxmlformats.org/officeDocument/2006/relationships/extended-properties")
            .closeStartTag().decreaseIndent();
    rels.openTag("Relationship").increaseIndent().attributeOnNewLine("Id","rId3").attribute("Target","docProps/core.xml")
            .attributeOnNewLine("Type","http://schemas.openxmlformats.org/package/2006/relationships/metadata/core-properties").closeStartTag()
            .decreaseIndent();
    rels.endElement();
    rels.writeZip(zos,"_rels/.rels");

    // Workbook relationships: rId1 and rId2 are taken by shared strings and styles, so each
    // sheet's relId is rId plus sheetId+2, making sheet 1 rId3. The same relId appears as r:id in
    // workbook.xml.
    XmlWriter workbookRels=new XmlWriter(false);
    workbookRels.beginNamespacedElement("Relationships","http://schemas.openxmlformats.org/package/2006/relationships");
    workbookRels.openTag("Relationship").attribute("Id","rId1").attribute("Target","sharedStrings.xml")
            .attribute("Type","http://schemas.openxmlformats.org/officeDocument/2006/relationships/sharedStrings").closeStartTag();
    workbookRels.openTag("Relationship").attribute("Id","rId2").attribute("Target","styles.xml")
            .attribute("Type","http://schemas.openxmlformats.org/officeDocument/2006/relationships/styles").closeStartTag();
    for(Sheet sheet:sheets)
    {
      workbookRels.openTag("Relationship").attribute("Id",sheet.relId).attribute("Target","worksheets/sheet"+sheet.sheetId+".xml")
              .attribute("Type","http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet").closeStartTag();
    }
    workbookRels.endElement();
    workbookRels.writeZip(zos,"xl/_rels/workbook.xml.rels");

    XmlWriter strings=new XmlWriter();
    sharedStrings.writeTo(strings);
    strings.writeZip(zos,"xl/sharedStrings.xml");

    // The count attributes are the list sizes and each entry writes the indexes of the objects it
    // references, so those indexes match positions here only when each list entry's index equals
    // its position.
    XmlWriter styles=new XmlWriter();
    styles.beginNamespacedElement("styleSheet","http://schemas.openxmlformats.org/spreadsheetml/2006/main");
    styles.startTag("numFmts").attributeInt("count",numberFormats.size()).beginContent();
    for(NumberFormat nf:numberFormats)
      nf.writeTo(styles);
    styles.endElement();
    styles.startTag("fonts").attributeInt("count",fonts.size()).beginContent();
    for(CellFont font:fonts)
      font.writeTo(styles);
    styles.endElement();
    styles.startTag("fills").attributeInt("count",fills.size()).beginContent();
    for(CellFill fill:fills)
      fill.writeTo(styles);
    styles.endElement();
    styles.startTag("borders").attributeInt("count",borders.size()).beginContent();
    for(Border border:borders)
      border.writeTo(styles);
    styles.endElement();
    styles.startTag("cellStyleXfs").attributeInt("count",cellStyleFormats.size()).beginContent();
    for(CellFormat format:cellStyleFormats)
      format.writeTo(styles);
    styles.endElement();
    styles.startTag("cellXfs").attributeInt("count",cellFormats.size()).beginContent();
    for(CellFormat format:cellFormats)
      format.writeTo(styles);
    styles.endElement();
    styles.startTag("cellStyles").attributeInt("count",cellStyles.size()).beginContent();
    for(CellStyle cellStyle:cellStyles)
      cellStyle.writeTo(styles);
    styles.endElement();
    styles.startTag("dxfs").attributeInt("count",dxfs.size()).beginContent();
    for(Dxf dxf:dxfs)
      dxf.writeTo(styles);
    styles.endElement();
    if ( colors!=null )
      colors.writeTo(styles);
    if ( tableStyles!=null )
      tableStyles.writeTo(styles);
    styles.endElement();
    styles.writeZip(zos,"xl/styles.xml");

    XmlWriter workbook=new XmlWriter();
    workbook.startTag("workbook").increaseIndent().attributeOnNewLine("xmlns","http://schemas.openxmlformats.org/spreadsheetml/2006/main")
            .attributeOnNewLine("xmlns:r","http://schemas.openxmlformats.org/officeDocument/2006/relationships").beginContent().decreaseIndent();
    workbook.emptyElement("workbookPr");
    // A single workbookView carries activeTab.
    workbook.beginElement("bookViews").elementInt("workbookView","activeTab",activeTab).endElement();
    workbook.beginElement("sheets");
    for(Sheet sheet:sheets)
    {
      workbook.openTag("sheet").attribute("name",sheet.name).attribute("r:id",sheet.relId).attributeInt("sheetId",sheet.sheetId)
              .attribute("state",sheet.state()).closeStartTag();
    }
    workbook.endElement();
    workbook.endElement();
    workbook.writeZip(zos,"xl/workbook.xml");

    // Each sheet becomes xl/worksheets/sheet<sheetId>.xml; a sheet with a drawing also gets a
    // relationships part whose Id is the drawing's relId.
    for(Sheet sheet:sheets)
    {
      XmlWriter sheetXml=new XmlWriter();
      sheet.writeTo(sheetXml);
      sheetXml.writeZip(zos,"xl/worksheets/sheet"+sheet.sheetId+".xml");
      if ( sheet.hasDrawing() )
      {
        XmlWriter sheetRels=new XmlWriter();
        sheetRels.beginNamespacedElement("Relationships","http://schemas.openxmlformats.org/package/2006/relationships");
        sheetRels.openTag("Relationship").attribute("Id",sheet.drawing.relId)
                .attribute("Type","http://schemas.openxmlformats.org/officeDocument/2006/relationships/drawing")
                .attribute("Target","../drawings/drawing"+sheet.drawing.index+".xml").closeStartTag();
        sheetRels.endElement();
        sheetRels.writeZip(zos,"xl/worksheets/_rels/sheet"+sheet.sheetId+".xml.rels");
      }
    }
    // Every drawing in the list is written, and its images become xl/media/image<index>.png parts
    // named after each image's index.
    for(Drawing drawing:drawings)
    {
      XmlWriter drawingXml=new XmlWriter();
      drawing.writeTo(drawingXml);
      drawingXml.writeZip(zos,"xl/drawings/drawing"+drawing.index+".xml");
      XmlWriter drawingRels=new XmlWriter();
      drawingRels.beginNamespacedElement("Relationships","http://schemas.openxmlformats.org/package/2006/relationships");
      for(Drawing.DrawingImage image:drawing.images)
      {
        drawingRels.openTag("Relationship").attribute("Id",image.relId)
                .attribute("Type","http://schemas.openxmlformats.org/officeDocument/2006/relationships/image")
                .attribute("Target","../media/image"+image.index+".png").closeStartTag();
        XmlWriter.writeZipEntry(zos,"xl/media/image"+image.index+".png",image.loadBytes());
      }
      drawingRels.endElement();
      drawingRels.writeZip(zos,"xl/drawings/_rels/drawing"+drawing.index+".xml.rels");
    }
    // finish completes the zip's central directory in buffer before the bytes are copied to out.
    zos.finish();
    buffer.writeTo(out);
    closeQuietly(buffer);
    closeQuietly(zos);
    out.close();
    return true;
  }

  /**
   * Adds a sheet with the next free sheetId.
   */
  public Sheet newSheet()
  {
    Sheet sheet=new Sheet(this);
    sheets.add(sheet);
    return sheet;
  }

  /**
   * Adds a sheet with a caller-chosen id; no check is made against ids already in use.
   */
  public Sheet newSheetWithId(int sheetId)
  {
    Sheet sheet=new Sheet(this,sheetId);
    sheets.add(sheet);
    return sheet;
  }

  /**
   * Holds the sheet's view list, written in order inside one sheetViews element.
   */
  private static class SheetViews
  {
    private List<SheetView> views=new ArrayList<>();

    public void writeTo(XmlWriter writer)
    {
      writer.beginElement("sheetViews");
      for(SheetView v:views)
      {
        v.writeTo(writer);
      }
      writer.endElement();
    }

    /**
     * Integer fields use -1 and strings null for not set; writeTo emits only set values, so a
     * loaded view writes back the attributes it had.
     */
    private static class SheetView
    {
      private String topLeftCell;
      private String view;
      private List<XmlWriter.XmlElement> extensions;
      private int colorId=-1;
      private int defaultGridColor=-1;
      private int rightToLeft=-1;
      private int showGridLines=-1;
      private int showRowColHeaders=-1;
      private int showRuler=-1;
      private int showFormulas=-1;
      private int showOutlineSymbols=-1;
      private int showWhiteSpace=-1;
      private int showZeros=-1;
      private int tabSelected=-1;
      private int workbookViewId=-1;
      private int windowProtection=-1;
      private int zoomScale=-1;
      private int zoomScaleNormal=-1;
      private int zoomScalePageLayoutView=-1;
      private int zoomScaleSheetLayoutView=-1;

      public void writeTo(XmlWriter writer)
      {
        writer.startTag("sheetView");
        if ( colorId!=-1 )
          writer.attributeInt("colorId",colorId);
        if ( defaultGridColor!=-1 )
          writer.attributeInt("defaultGridColor",defaultGridColor);
        if ( rightToLeft!=-1 )
          writer.attributeInt("rightToLeft",rightToLeft);
        if ( topLeftCell!=null )
          writer.attribute("topLeftCell",topLeftCell);
        if ( showGridLines!=-1 )
          writer.attributeInt("showGridLines",showGridLines);
        if ( showRowColHeaders!=-1 )
          writer.attributeInt("showRowColHeaders",showRowColHeaders);
        if ( showRuler!=-1 )
          writer.attributeInt("showRuler",showRuler);
        if ( showFormulas!=-1 )
          writer.attributeInt("showFormulas",showFormulas);
        if ( showOutlineSymbols!=-1 )
          writer.attributeInt("showOutlineSymbols",showOutlineSymbols);
        if ( showWhiteSpace!=-1 )
          writer.attributeInt("showWhiteSpace",showWhiteSpace);
        if ( showZeros!=-1 )
          writer.attributeInt("showZeros",showZeros);
        if ( tabSelected!=-1 )
          writer.attributeInt("tabSelected",tabSelected);
        if ( workbookViewId!=-1 )
          writer.attributeInt("workbookViewId",workbookViewId);
        if ( windowProtection!=-1 )
          writer.attributeInt("windowProtection",windowProtection);
        if ( view!=null )
          writer.attribute("view",view);
        if ( zoomScale!=-1 )
          writer.attributeInt("zoomScale",zoomScale);
        if ( zoomScaleNormal!=-1 )
          writer.attributeInt("zoomScaleNormal",zoomScaleNormal);
        if ( zoomScalePageLayoutView!=-1 )
          writer.attributeInt("zoomScalePageLayoutView",zoomScalePageLayoutView);
        if ( zoomScaleSheetLayoutView!=-1 )
          writer.attributeInt("zoomScaleSheetLayoutView",zoomScaleSheetLayoutView);

        // Raw child elements captured while reading are written back unchanged.
        writer.beginContent();
        if ( extensions!=null )
        {
          for (XmlWriter.XmlElement e : extensions)
            e.writeTo(writer);
        }
        writer.endElement();
      }
    }
  }

  /**
   * -1 marks an unset option, which writeTo leaves out.
   */
  private static class PrintOptions
  {
    private int gridLines=-1;
    private int gridLinesSet=-1;
    private int draft=-1;
    private int horizontalCentered=-1;
    private int verticalCentered=-1;

    public void writeTo(XmlWriter writer)
    {
      writer.openTag("printOptions");

      if ( gridLines!=-1 )
        writer.attributeInt("gridLines",gridLines);

      if ( gridLinesSet!=-1 )
        writer.attributeInt("gridLinesSet",gridLinesSet);

      if ( draft!=-1 )
        writer.attributeInt("draft",draft);

      if ( horizontalCentered!=-1 )
        writer.attributeInt("horizontalCentered",horizontalCentered);

      if ( verticalCentered!=-1 )
        writer.attributeInt("verticalCentered",verticalCentered);

      writer.closeStartTag();
    }
  }

  /**
   * Only the dpi values and orientation are always written; every other field is written only when
   * set.
   */
  private static class PageSetup
  {
    private String cellComments;
    private String errors;
    private String pageOrder;
    private PageOrientation orientation=PageOrientation.portrait;
    private int horizontalDpi=300;
    private int verticalDpi=300;
    private int blackAndWhite=-1;
    private int copies=-1;
    private int draft=-1;
    private int firstPageNumber=-1;
    private int useFirstPageNumber=-1;
    private int fitToHeight=-1;
    private int fitToWidth=-1;
    private int paperSize=-1;
    private int scale=-1;
    private int usePrinterDefaults=-1;

    public void writeTo(XmlWriter writer)
    {
      writer.openTag("pageSetup").attributeInt("horizontalDpi",horizontalDpi).attributeInt("verticalDpi",verticalDpi);

      // The enum name is lowercased, so Default is written as "default".
      writer.attribute("orientation",orientation.toString().toLowerCase());

      if ( blackAndWhite!=-1 )
        writer.attributeInt("blackAndWhite",blackAndWhite);
      if ( cellComments!=null )
        writer.attribute("cellComments",cellComments);
      if ( copies!=-1 )
        writer.attributeInt("copies",copies);
      if ( draft!=-1 )
        writer.attributeInt("draft",draft);
      if ( errors!=null )
        writer.attribute("errors",errors);
      if ( firstPageNumber!=-1 )
        writer.attributeInt("firstPageNumber",firstPageNumber);
      if ( useFirstPageNumber!=-1 )
        writer.attributeInt("useFirstPageNumber",useFirstPageNumber);
      if ( fitToHeight!=-1 )
        writer.attributeInt("fitToHeight",fitToHeight);
      if ( fitToWidth!=-1 )
        writer.attributeInt("fitToWidth",fitToWidth);
      if ( pageOrder!=null )
        writer.attribute("pageOrder",pageOrder);
      if ( paperSize!=-1 )
        writer.attributeInt("paperSize",paperSize);
      if ( scale!=-1 )
        writer.attributeInt("scale",scale);
      if ( usePrinterDefaults!=-1 )
        writer.attributeInt("usePrinterDefaults",usePrinterDefaults);

      writer.closeStartTag();
    }

    private enum PageOrientation
    {
      Default,portrait,landscape
    }
  }

  /**
   * Margins are always written, from these defaults when the file supplied none.
   */
  private static class PageMargins
  {
    private float header=0.3f;
    private float footer=0.3f;
    private float top=0.75f;
    private float bottom=0.75f;
    private float left=0.7f;
    private float right=0.7f;

    public void writeTo(XmlWriter writer)
    {
      writer.openTag("pageMargins").attributeFloat("header",header).
              attributeFloat("footer",footer).
              attributeFloat("top",top).
              attributeFloat("bottom",bottom).
              attributeFloat("left",left).
              attributeFloat("right",right).closeStartTag();
    }
  }

  /**
   * A drawing part. index names the part file and its relId: drawing 2 is drawing2.xml, linked
   * from its sheet as "rId2".
   */
  static class Drawing
  {
    private List<DrawingImage> images=new ArrayList<>();
    private int index;
    private String relId;

    public Drawing(int index)
    {
      this.index=index;
      this.relId="rId"+index;
    }

    public void writeTo(XmlWriter writer)
    {
      writer.startTag("xdr:wsDr").increaseIndent().attributeOnNewLine("xmlns:xdr","http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing")
              .attributeOnNewLine("xmlns:a","http://schemas.openxmlformats.org/drawingml/2006/main")
              .attributeOnNewLine("xmlns:r","http://schemas.openxmlformats.org/officeDocument/2006/relationships")
              .beginContent().decreaseIndent();

      for(DrawingImage img:images)
        img.writeTo(writer);

      writer.endElement();
    }

    /**
     * An image placed between two cells. index names the media file and relId links the picture to
     * it; col and toCol are zero-based and row and toRow one-based, both ends inclusive (see
     * writeTo).
     */
    static class DrawingImage
    {
      private int index;
      private String relId;
      private File file;
      private Bitmap bitmap;
      private int col;
      private int row;
      private int toCol;
      private int toRow;
      private int locksWithSheet;

      /**
       * Returns PNG bytes: a bitmap is compressed at quality 100 and then recycled, otherwise file
       * is read whole into a buffer sized from its length at the moment of the call.
       */
      public byte[] loadBytes() throws IOException
      {
        if ( bitmap!=null )
        {
          ByteArrayOutputStream out=null;
          try
          {
            out=new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG,100,out);
            bitmap.recycle();
            return out.toByteArray();
          }
          finally
          {
            closeQuietly(out);
          }
        }
        DataInputStream dis=null;
        BufferedInputStream bufferedIS=null;
        byte[] buffer;
        try
        {
          buffer=new byte[(int)file.length()];
          bufferedIS=new BufferedInputStream(new FileInputStream(file));
          dis=new DataInputStream(bufferedIS);
          dis.readFully(buffer);
        }
        finally
        {
          closeQuietly(dis);
          closeQuietly(bufferedIS);
        }
        return buffer;
      }

      public void writeTo(XmlWriter writer)
      {
        // Image anchored between two cells
        writer.startTag("xdr:twoCellAnchor").attribute("editAs","twoCell").beginContent();
        {
          // Anchors are zero-based and end at the start of the to cell: col 2, row 3, toCol 4,
          // toRow 5 give from (2, 2) and to (5, 5), covering zero-based columns 2 to 4 and rows 2
          // to 4, which are one-based rows 3 to 5.
          writer.beginElement("xdr:from").intElement("xdr:col",col).intElement("xdr:colOff",0).intElement("xdr:row",row-1).intElement("xdr:rowOff",0).endElement();
          writer.beginElement("xdr:to").intElement("xdr:col",toCol+1).intElement("xdr:colOff",0).intElement("xdr:row",toRow).intElement("xdr:rowOff",0).endElement();
        }
        writer.beginElement("xdr:pic");
        {
          writer.beginElement("xdr:nvPicPr");
          {
            writer.openTag("xdr:cNvPr").attributeInt("id",0).attribute("name","image"+index+".png").attribute("title","Image").closeStartTag();
            writer.elementInt("xdr:cNvPicPr","preferRelativeResize",0);
          }
          writer.endElement();
          writer.beginElement("xdr:blipFill");
          {
            writer.openTag("a:blip").attribute("cstate","print").attribute("r:embed",relId).closeStartTag();

            writer.beginElement("a:stretch").emptyElement("a:fillRect");
            writer.endElement();
          }
          writer.endElement();
          writer.beginElement("xdr:spPr");
          {
            writer.startTag("a:prstGeom").attribute("prst","rect").beginContent().emptyElement("a:avLst");
            writer.endElement();
            writer.emptyElement("a:noFill");
          }
          writer.endElement();
        }
        writer.endElement();

        // fPrintsWithSheet is always 1 here, while LocksWithSheet comes from the field.
        writer.openTag("xdr:clientData").attributeInt("LocksWithSheet",locksWithSheet).attributeInt("fPrintsWithSheet",1).closeStartTag();
        writer.endElement();
      }
    }
  }

  /**
   * -1 marks unset values except defaultRowHeight, which writeTo always writes; the Sheet
   * constructor sets it to 15.
   */
  public static class SheetFormat
  {
    float defaultRowHeight;
    public int baseColWidth=-1;
    public int customHeight=-1;
    float defaultColWidth=-1;
    public int outlineLevelCol=-1;
    public int outlineLevelRow=-1;
    public int thickBottom=-1;
    public int thickTop=-1;
    public int zeroHeight=-1;

    public void writeTo(XmlWriter writer)
    {
      writer.openTag("sheetFormatPr");

      if ( baseColWidth!=-1 )
        writer.attributeInt("baseColWidth",baseColWidth);

      if ( customHeight!=-1 )
        writer.attributeInt("customHeight",customHeight);

      if ( defaultColWidth!=-1 )
        writer.attributeFloat("defaultColWidth",defaultColWidth);

      writer.attributeFloat("defaultRowHeight",defaultRowHeight);

      if ( outlineLevelCol!=-1 )
        writer.attributeInt("outlineLevelCol",outlineLevelCol);

      if ( outlineLevelRow!=-1 )
        writer.attributeInt("outlineLevelRow",outlineLevelRow);

      if ( thickBottom!=-1 )
        writer.attributeInt("thickBottom",thickBottom);

      if ( thickTop!=-1 )
        writer.attributeInt("thickTop",thickTop);

      if ( zeroHeight!=-1 )
        writer.attributeInt("zeroHeight",zeroHeight);

      writer.closeStartTag();
    }
  }

  /**
   * -1 means not set; set values are written as given.
   */
  public static class Protection
  {
    public int hidden=-1;
    public int locked=-1;

    public void writeTo(XmlWriter writer)
    {
      writer.openTag("protection");
      if ( hidden!=-1 )
        writer.attributeInt("hidden",hidden);

      if ( locked!=-1 )
        writer.attributeInt("locked",locked);

      writer.closeStartTag();
    }
  }

  /**
   * Both positions are always written, as 0 when never set.
   */
  public static class PhoneticRun
  {
    private int endIndex;
    private int startIndex;
    private RichTextRun text;

    public void writeTo(XmlWriter writer)
    {
      writer.startTag("rPh");

      writer.attributeInt("eb",endIndex);
      writer.attributeInt("sb",startIndex);

      writer.beginContent();

      if ( text!=null )
        text.writeTo(writer);

      writer.endElement();
    }
  }

  /**
   * Writes only the parts that are set; the font is written as its index.
   */
  public static class PhoneticProperties
  {
    public CellFont font;
    public String alignment;
    public String type;

    public void writeTo(XmlWriter writer)
    {
      writer.openTag("phoneticPr");
      if ( font!=null )
        writer.attributeInt("fontId",font.index);
      if ( alignment!=null )
        writer.attribute("alignment",alignment);
      if ( type!=null )
        writer.attribute("type",type);
      writer.closeStartTag();
    }
  }

  /**
   * -1 marks an unset number, Automatic an unset alignment, and 0 means no rotation; writeTo
   * leaves all of these out.
   */
  public static class CellAlignment
  {
    HorizontalAlignment horizontal=HorizontalAlignment.Automatic;
    VerticalAlignment vertical=VerticalAlignment.Automatic;
    /**
     * The default is ContextDependent, but readAlignment sets null when the file has no
     * readingOrder.
     */
    ReadingOrder readingOrder=ReadingOrder.ContextDependent;
    public int indent=-1;
    int relativeIndent=-1;
    public int shrinkToFit=-1;
    public int wrapText=-1;
    public int justifyLastLine=-1;
    int textRotation=0;

    public CellAlignment()
    {
    }

    public CellAlignment(HorizontalAlignment alignment)
    {
      horizontal=alignment;
    }

    public CellAlignment(VerticalAlignment verticalAlignment)
    {
      vertical=verticalAlignment;
    }

    /**
     * Enum names are lowercased, so Center becomes "center".
     */
    public void writeTo(XmlWriter writer)
    {
      writer.openTag("alignment");

      if ( horizontal!=HorizontalAlignment.Automatic )
        writer.attribute("horizontal",horizontal.toString().toLowerCase());

      if ( vertical!=VerticalAlignment.Automatic )
        writer.attribute("vertical",vertical.toString().toLowerCase());

      // The ordinal is the file value, so RightToLeft is written as 2.
      if ( readingOrder!=null )
        writer.attributeInt("readingOrder",readingOrder.ordinal());
      if ( indent!=-1 )
        writer.attributeInt("indent",indent);
      if ( relativeIndent!=-1 )
        writer.attributeInt("relativeIndent",relativeIndent);
      if ( shrinkToFit!=-1 )
        writer.attributeInt("shrinkToFit",shrinkToFit);
      if ( wrapText!=-1 )
        writer.attributeInt("wrapText",wrapText);
      if ( textRotation!=0 )
        writer.attributeInt("textRotation",textRotation);
      if ( justifyLastLine!=-1 )
        writer.attributeInt("justifyLastLine",justifyLastLine);
      writer.closeStartTag();
    }

    /**
     * The constant order is the file encoding shared with readReadingOrder, so the constants must
     * not be reordered.
     */
    enum ReadingOrder
    {
      ContextDependent,
      LeftToRight,
      RightToLeft
    }

    public enum VerticalAlignment
    {
      Automatic,
      Top,
      Bottom,
      Center,
      Justify,
      Distributed
    }

    public enum HorizontalAlignment
    {
      Automatic,
      General,
      Center,
      Left,
      Right,
      Fill,
      Justify,
      CenterContinuous,
      Distributed
    }
  }

  /**
   * A number format; entries without formatCode write nothing and exist only to carry an id.
   */
  public static class NumberFormat
  {
    private String formatCode;
    private int id;

    public NumberFormat()
    {
    }

    public NumberFormat(int id)
    {
      this.id=id;
    }

    public void writeTo(XmlWriter writer)
    {
      if ( formatCode!=null )
        writer.openTag("numFmt").attributeInt("numFmtId",id).attribute("formatCode",formatCode).closeStartTag();
    }
  }

  /**
   * The count attributes are derived from list sizes.
   */
  public static class TableStyles
  {
    String defaultPivotStyle;
    String defaultTableStyle;
    List<TableStyle> styles=new ArrayList<>();

    public void addStyle(TableStyle style)
    {
      styles.add(style);
    }

    public void writeTo(XmlWriter writer)
    {
      writer.startTag("tableStyles");
      if ( defaultPivotStyle!=null )
        writer.attribute("defaultPivotStyle",defaultPivotStyle);
      if ( defaultTableStyle!=null )
        writer.attribute("defaultTableStyle",defaultTableStyle);

      writer.attributeInt("count",styles.size());
      writer.beginContent();

      for(TableStyle ts:styles)
        ts.writeTo(writer);

      writer.endElement();
    }

    public static class TableStyle
    {
      String name;
      int pivot=-1;
      int table=-1;
      List<TableStyleElement> elements=new ArrayList<>();

      public void writeTo(XmlWriter writer)
      {
        writer.startTag("tableStyle");
        if ( name!=null )
          writer.attribute("name",name);
        if ( pivot!=-1 )
          writer.attributeInt("pivot",pivot);
        if ( table!=-1 )
          writer.attributeInt("table",table);
        writer.attributeInt("count",elements.size());

        writer.beginContent();

        for(TableStyleElement e:elements)
          e.writeTo(writer);

        writer.endElement();
      }

      /**
       * size defaults to 1 and is written only when it differs.
       */
      public static class TableStyleElement
      {
        Dxf dxf;
        String type;
        int size=1;

        public void writeTo(XmlWriter writer)
        {
          writer.openTag("tableStyleElement");
          if ( dxf!=null )
            writer.attributeInt("dxfId",dxf.index);
          if ( size!=1 )
            writer.attributeInt("size",size);
          if ( type!=null )
            writer.attribute("type",type);
          writer.closeStartTag();
        }
      }
    }
  }

  /**
   * Indexed colors and recently used colors; each part is created on first add and written only
   * when present.
   */
  public static class Colors
  {
    IndexedColors indexed;
    MruColors mru;

    public void addMruColor(Color c)
    {
      if ( mru==null )
        mru=new MruColors();
      mru.add(c);
    }

    public void addIndexedColor(String rgb)
    {
      if ( indexed==null )
        indexed=new IndexedColors();
      indexed.add(rgb);
    }

    public void writeTo(XmlWriter writer)
    {
      writer.beginElement("colors");

      if ( indexed!=null )
        indexed.writeTo(writer);
      if ( mru!=null )
        mru.writeTo(writer);

      writer.endElement();
    }

    public static class MruColors
    {
      List<Color> colors=new ArrayList<>();

      public void add(Color c)
      {
        colors.add(c);
      }

      public void writeTo(XmlWriter writer)
      {
        writer.beginElement("mruColors");

        for(Color c:colors)
        {
          c.writeTo(writer);
        }

        writer.endElement();
      }
    }

    public static class IndexedColors
    {
      List<String> rgbs=new ArrayList<>();

      public void add(String s)
      {
        rgbs.add(s);
      }

      public void writeTo(XmlWriter writer)
      {
        writer.beginElement("indexedColors");

        for(String c:rgbs)
        {
          writer.openTag("rgbColor").attribute("rgb",c).closeStartTag();
        }

        writer.endElement();
      }
    }
  }

  /**
   * Each constructor sets one of indexed, rgb, theme, tint or auto; writeTo picks the first set
   * one in that order.
   */
  public static class Color
  {
    private IndexedColor indexed=IndexedColor.Undefined;
    private int theme=-1;
    private float tint=0.0f;
    private boolean auto=false;
    private String rgb;

    public Color(float tint)
    {
      this.tint=tint;
    }

    public Color(int themeColor)
    {
      this.theme=themeColor;
    }

    public Color(IndexedColor code)
    {
      this.indexed=code;
    }

    /**
     * "#F8F8F8" and "F8F8F8" both become "FFF8F8F8"; a value that is not six characters long after
     * dropping # is kept as given.
     */
    public Color(String rgb)
    {
      if ( rgb!=null && rgb.length()>0 )
      {
        // '#rrggbb' -> 'FFrrggbb'
        rgb=rgb.replace("#","");
        if ( rgb.length()==6 )
          rgb="FF"+rgb;
      }
      this.rgb=rgb;
    }

    public Color(boolean auto)
    {
      this.auto=auto;
    }

    public void writeTo(XmlWriter writer)
    {
      writeTo(writer,"color");
    }

    /**
     * Writes the first set field in the order indexed, rgb, theme, tint, auto as one attribute on
     * element name; with nothing set it writes auto="0".
     */
    public void writeTo(XmlWriter writer, String name)
    {
      String attr;
      int val;
      if ( indexed!=IndexedColor.Undefined )
      {
        // Ordinals start with Undefined at 0, so Black (ordinal 1) is written as 0 and Cyan as 7;
        // indexes 8 to 15 read through fromIndex come back as 0 to 7.
        val=indexed.ordinal()-1;
        attr="indexed";
      }
      else
      {
        if ( rgb!=null )
        {
          writer.elementWithAttribute(name,"rgb",rgb);
          return;
        }
        val=theme;
        if ( val!=-1 )
          attr="theme";
        else
        {
          if ( tint!=0.0 )
          {
            writer.elementFloat(name,"tint",tint);
            return;
          }
          val=auto?1:0;
          attr="auto";
        }
      }
      writer.elementInt(name,attr,val);
    }

    /**
     * The constant order must match fromIndex and writeTo, which both derive file values from it.
     */
    public enum IndexedColor
    {
      Undefined,Black,White,Red,Green,Blue,Yellow,Magenta,Cyan;

      public static IndexedColor fromIndex(int index)
      {
        // Indexes 0 to 7 and 8 to 15 map to the named colors: 0 and 8 give Black, 7 and 15 give
        // Cyan. Clearing bit 8 leaves negative values and anything from 16 up outside 0..7, so
        // these give Undefined.
        switch(index&~8)
        {
          case 0:
            return Black;
          case 1:
            return White;
          case 2:
            return Red;
          case 3:
            return Green;
          case 4:
            return Blue;
          case 5:
            return Yellow;
          case 6:
            return Magenta;
          case 7:
            return Cyan;
          default:
            return Undefined;
        }
      }
    }
  }

  /**
   * Raw text of a t element; escaping happens in writeTo.
   */
  public static class RichTextRun
  {
    public boolean preserve=false;
    private String text;

    public RichTextRun()
    {
    }

    public RichTextRun(String s)
    {
      text=s;
    }

    public String getText()
    {
      return text;
    }

    /**
     * Empty or null text writes no t element; with preserve set, xml:space="preserve" is written
     * too.
     */
    public void writeTo(XmlWriter xmlWriter)
    {
      if ( text!=null && text.length()>0 )
      {
        if ( preserve )
          xmlWriter.simpleElement("t","xml:space","preserve",escapeXml(text));
        else
          xmlWriter.stringElement("t",escapeXml(text));
      }
    }
  }

  /**
   * Formatting plus text of one run; -1 and false mean not set.
   */
  public static class RunStyle
  {
    public Color color;
    private String fontName;
    public String scheme;
    public String vertAlign;
    private RichTextRun text;
    public float size=-1f;
    private int family=-1;
    public int charset=-1;
    public boolean condense=false;
    public boolean extend=false;
    public boolean bold=false;
    public boolean italic=false;
    public boolean underline=false;
    public boolean outline=false;
    public boolean shadow=false;
    public boolean strike=false;

    public String getText()
    {
      if ( text==null )
        return null;
      return text.getText();
    }

    /**
     * An rPr element is always written, even when empty, before the run's text.
     */
    public void writeTo(XmlWriter writer)
    {
      writer.beginElement("r");
      writer.beginElement("rPr");
      if ( size!=-1 )
        writer.elementFloat("sz","val",size);
      if ( color!=null )
        color.writeTo(writer);

      if ( fontName!=null )
        writer.elementWithAttribute("rFont","val",fontName);

      if ( family!=-1 )
        writer.elementInt("family","val",family);

      if ( scheme!=null )
        writer.elementWithAttribute("scheme","val",scheme);

      if ( vertAlign!=null )
        writer.elementWithAttribute("vertAlign","val",vertAlign);

      if ( bold )
        writer.emptyElement("b");
      if ( italic )
        writer.emptyElement("i");
      if ( underline )
        writer.emptyElement("u");
      if ( outline )
        writer.emptyElement("outline");
      if ( shadow )
        writer.emptyElement("shadow");
      if ( strike )
        writer.emptyElement("strike");

      if ( charset!=-1 )
        writer.elementInt("charset","val",charset);

      if ( condense )
        writer.emptyElement("condense");
      if ( extend )
        writer.emptyElement("extend");

      writer.endElement();

      if ( text!=null )
        text.writeTo(writer);
      writer.endElement();
    }
  }

  /**
   * Shared string table. count is the number of references and uniqueCount, written from size(),
   * the number of items.
   */
  public static class SharedStrings
  {
    private final String namespace;
    private int count;
    private List<SharedStringItem> items;

    public SharedStrings()
    {
      namespace="http://schemas.openxmlformats.org/spreadsheetml/2006/main";
      count=0;
      items=new ArrayList<>();
    }

    private int indexFor(String s)
    {
      // Text is stored as given, like text read from a file; RichTextRun.writeTo escapes it.
      // count counts every reference, while size() counts distinct strings. Adding "a", "b", "a"
      // returns 0, 1, 0 and writes count 3 and uniqueCount 2.
      count++;
      for (SharedStringItem item: items)
      {
        if ( item.text!=null && s.equals(item.text.getText()) )
          return item.index;
      }

      // New items get the current size as index, so for tables built here an item's index equals
      // its position.
      SharedStringItem item=new SharedStringItem(size(),s);
      add(item);
      return item.index;
    }

    /**
     * Looks first at position index, which matches when items were added in order, then falls back
     * to a search by index; unknown indexes give null.
     */
    private String textAt(int index)
    {
      if ( index<size() )
      {
        SharedStringItem item=items.get(index);
        if ( item.index==index )
          return item.getText();
      }
      for(SharedStringItem item:items)
      {
        if ( item.index==index )
          return item.getText();
      }
      return null;
    }

    public void add(SharedStringItem item)
    {
      items.add(item);
    }

    public int size()
    {
      return items.size();
    }

    /**
     * count and uniqueCount come from the field and the item list, not from a recount of the
     * cells.
     */
    public void writeTo(XmlWriter writer)
    {
      writer.startTag("sst").attribute("xmlns",namespace).attributeInt("count",count).attributeInt("uniqueCount",size()).beginContent();

      for(SharedStringItem item:items)
        item.writeTo(writer);

      writer.endElement();
    }

    /**
     * One si item: plain text, runs, phonetic runs and phonetic properties, written in that order
     * when present.
     */
    private static class SharedStringItem
    {
      private PhoneticProperties phonetic;
      private List<RunStyle> runs=null;
      private List<PhoneticRun> phoneticRuns=null;
      private int index;
      public RichTextRun text;

      public SharedStringItem(int index)
      {
        this.index=index;
      }

      public SharedStringItem(int index,String text)
      {
        this.index=index;
        this.text=new RichTextRun(text);
      }

      private void writeTo(XmlWriter writer)
      {
        writer.startTag("si").beginContent();
        if ( text!=null )
          text.writeTo(writer);

        if ( runs!=null )
        {
          for(RunStyle r:runs)
            r.writeTo(writer);
        }

        if ( phoneticRuns!=null )
        {
          for(PhoneticRun r:phoneticRuns)
            r.writeTo(writer);
        }

        if ( phonetic!=null )
          phonetic.writeTo(writer);

        writer.endElement();
      }

      public PhoneticRun addPhoneticRun(PhoneticRun r)
      {
        if ( phoneticRuns==null )
          phoneticRuns=new ArrayList<>();
        phoneticRuns.add(r);
        return r;
      }

      public RunStyle addRun(RunStyle r)
      {
        if ( runs==null )
          runs=new ArrayList<>();
        runs.add(r);
        return r;
      }

      /**
       * Rich runs, when present, take precedence: their texts are joined and text is ignored.
       */
      public String getText()
      {
        if ( runs!=null )
          return Sheet.InlineString.joinText(runs);
        if ( text!=null )
          return text.getText();
        return null;
      }
    }
  }

  /**
   * One side of a border; name is also the element name written.
   */
  public static class BorderSide
  {
    public BorderStyle style=BorderStyle.undefined;
    private String name;
    private Color color;

    public BorderSide(String name)
    {
      this.name=name;
    }

    public BorderSide(String name,Color color)
    {
      this(name);
      this.color=color;
    }

    /**
     * Compares against the enum names and sets the first exact match: setStyle("thin") gives thin,
     * while an unknown name or null leaves undefined.
     */
    public void setStyle(String val)
    {
      style=BorderStyle.undefined;
      if ( val!=null )
      {
        if ( val.equals(BorderStyle.none.toString()) )
          style=BorderStyle.none;
        else if ( val.equals(BorderStyle.thin.toString()) )
          style=BorderStyle.thin;
        else if ( val.equals(BorderStyle.medium.toString()) )
          style=BorderStyle.medium;
        else if ( val.equals(BorderStyle.thick.toString()) )
          style=BorderStyle.thick;
        else if ( val.equals(BorderStyle.dotted.toString()) )
          style=BorderStyle.dotted;
        else if ( val.equals(BorderStyle.hair.toString()) )
          style=BorderStyle.hair;
        else if ( val.equals(BorderStyle.DOUBLE.toString()) )
          style=BorderStyle.DOUBLE;
        else if ( val.equals(BorderStyle.dashDot.toString()) )
          style=BorderStyle.dashDot;
        else if ( val.equals(BorderStyle.dashDotDot.toString()) )
          style=BorderStyle.dashDotDot;
        else if ( val.equals(BorderStyle.dashed.toString()) )
          style=BorderStyle.dashed;
        else if ( val.equals(BorderStyle.mediumDashDot.toString()) )
          style=BorderStyle.mediumDashDot;
        else if ( val.equals(BorderStyle.mediumDashDotDot.toString()) )
          style=BorderStyle.mediumDashDotDot;
        else if ( val.equals(BorderStyle.mediumDashed.toString()) )
          style=BorderStyle.mediumDashed;
        else if ( val.equals(BorderStyle.slantDashDot.toString()) )
          style=BorderStyle.slantDashDot;
      }
    }

    /**
     * An undefined side writes nothing, so a Border fresh from its constructor writes an empty
     * border element.
     */
    public void writeTo(XmlWriter writer)
    {
      if ( style!=BorderStyle.undefined )
      {
        writer.startTag(name).attribute("style",style.toString().toLowerCase()).beginContent();
        if ( color!=null )
          color.writeTo(writer);

        writer.endElement();
      }
    }

    /**
     * DOUBLE is capitalised because double is a Java keyword; writeTo lowercases it to "double".
     */
    public enum BorderStyle
    {
      undefined,none,thin,medium,thick,dotted,hair,DOUBLE,dashDot,dashDotDot,dashed,mediumDashDot,mediumDashDotDot,mediumDashed,slantDashDot
    }
  }

  /**
   * A border entry; index is its id in the borders table.
   */
  public static class Border
  {
    public BorderSide diagonal;
    public BorderSide horizontal;
    public BorderSide vertical;
    public int diagonalDown=-1;
    public int diagonalUp=-1;
    public int outline=-1;
    private int index;
    public BorderSide left;
    public BorderSide right;
    public BorderSide top;
    public BorderSide bottom;

    /**
     * The four main sides start undefined and share one black Color; diagonal, horizontal and
     * vertical stay null until read.
     */
    public Border(int index)
    {
      this.index=index;
      Color c=new Color(Color.IndexedColor.Black);
      left=new BorderSide("left",c);
      right=new BorderSide("right",c);
      top=new BorderSide("top",c);
      bottom=new BorderSide("bottom",c);
    }

    /**
     * Sides are written in the order left, right, top, bottom, diagonal, horizontal, vertical,
     * each only when present.
     */
    public void writeTo(XmlWriter writer)
    {
      writer.startTag("border");

      if ( diagonalDown!=-1 )
        writer.attributeInt("diagonalDown",diagonalDown);

      if ( diagonalUp!=-1 )
        writer.attributeInt("diagonalUp",diagonalUp);

      if ( outline!=-1 )
        writer.attributeInt("outline",outline);

      writer.beginContent();

      if ( left!=null )
        left.writeTo(writer);
      if ( right!=null )
        right.writeTo(writer);
      if ( top!=null )
        top.writeTo(writer);
      if ( bottom!=null )
        bottom.writeTo(writer);

      if ( diagonal!=null )
        diagonal.writeTo(writer);

      if ( horizontal!=null )
        horizontal.writeTo(writer);

      if ( vertical!=null )
        vertical.writeTo(writer);

      writer.endElement();
    }
  }

  /**
   * A fill entry; index is its fillId.
   */
  public static class CellFill
  {
    private GradientFill gradient;
    private int index;
    private PatternFill pattern;

    public CellFill(int index)
    {
      this.index=index;
    }

    public CellFill(int index, PatternFill pattern)
    {
      this.index=index;
      this.pattern=pattern;
    }

    /**
     * A pattern fill takes precedence; the gradient is written only when no pattern is set.
     */
    public void writeTo(XmlWriter writer)
    {
      writer.beginElement("fill");
      if ( pattern!=null )
      {
        pattern.writeTo(writer);
      }
      else
      {
        if ( gradient!=null )
          gradient.writeTo(writer);
      }
      writer.endElement();
    }

    /**
     * Zero or null values are left out when writing.
     */
    public static class GradientFill
    {
      float top;
      float bottom;
      float left;
      float right;
      int degree;
      String type;
      private List<GradientStop> stops=new ArrayList<>();

      public void addStop(GradientStop stop)
      {
        stops.add(stop);
      }

      public void writeTo(XmlWriter writer)
      {
        writer.startTag("gradientFill");

        if ( type!=null )
          writer.attribute("type",type);

        if ( top!=0 )
          writer.attributeFloat("top",top);

        if ( bottom!=0 )
          writer.attributeFloat("bottom",bottom);

        if ( left!=0 )
          writer.attributeFloat("left",left);

        if ( right!=0 )
          writer.attributeFloat("right",right);

        if ( degree!=0 )
          writer.attributeInt("degree",degree);

        writer.beginContent();

        for(GradientStop stop: stops )
        {
          stop.writeTo(writer);
        }

        writer.endElement();
      }

      public static class GradientStop
      {
        private int position;
        private Color color;

        public void writeTo(XmlWriter writer)
        {
          writer.startTag("stop").attributeInt("position",position).beginContent();
          if ( color!=null )
            color.writeTo(writer);
          writer.endElement();
        }
      }
    }

    /**
     * Colors are written under their own element names, fgColor and bgColor.
     */
    public static class PatternFill
    {
      public Color bgColor;
      public String patternType;
      public Color fgColor;

      public PatternFill()
      {
      }

      public PatternFill(FillPattern pattern)
      {
        patternType=pattern.toString();
      }

      public PatternFill(FillPattern pattern, Color color)
      {
        this(pattern);
        this.fgColor=color;
      }

      public void writeTo(XmlWriter writer)
      {
        writer.startTag("patternFill").attribute("patternType",patternType).beginContent();
        {
          if ( fgColor!=null )
            fgColor.writeTo(writer,"fgColor");

          if ( bgColor!=null )
            bgColor.writeTo(writer,"bgColor");
        }
        writer.endElement();
      }
    }

    /**
     * The constant names are written as the patternType value.
     */
    private enum FillPattern
    {
      none,lightGray,solid
    }
  }

  /**
   * A font entry; index is its fontId, and -1 or false means not set.
   */
  public static class CellFont
  {
    public Color color;
    private String name;
    public String scheme;
    public String vertAlign;
    public boolean bold;
    public boolean italic;
    public boolean underline;
    public int size=-1;
    private int family=-1;
    public int charset=-1;
    public boolean condense=false;
    public boolean extend=false;
    public boolean outline=false;
    public boolean shadow=false;
    public boolean strike=false;
    private int index;

    public CellFont(int index)
    {
      this.index=index;
    }

    /**
     * Each property is written only when set, in a fixed order.
     */
    public void writeTo(XmlWriter writer)
    {
      writer.beginElement("font");
      if ( size!=-1 )
        writer.elementInt("sz","val",size);

      if ( color!=null )
        color.writeTo(writer);

      if ( name!=null )
        writer.elementWithAttribute("name","val",name);

      if ( family!=-1 )
        writer.elementInt("family","val",family);

      if ( scheme!=null )
        writer.elementWithAttribute("scheme","val",scheme);

      if ( vertAlign!=null )
        writer.elementWithAttribute("vertAlign","val",vertAlign);

      if ( bold )
        writer.emptyElement("b");

      if ( italic )
        writer.emptyElement("i");

      if ( underline )
        writer.emptyElement("u");

      if ( outline )
        writer.emptyElement("outline");

      if ( shadow )
        writer.emptyElement("shadow");

      if ( strike )
        writer.emptyElement("strike");

      if ( charset!=-1 )
        writer.elementInt("charset","val",charset);

      if ( condense )
        writer.emptyElement("condense");

      if ( extend )
        writer.emptyElement("extend");

      writer.endElement();
    }
  }

  /**
   * A named cell style; xfId is a plain index into the workbook's cell style formats.
   */
  public static class CellStyle
  {
    private String name;
    private int builtinId=-1;
    private int customBuiltin=-1;
    private int hidden=-1;
    private int iLevel=-1;
    private int xfId=-1;

    /**
     * builtinId, iLevel and xfId are written when 0 or more; the others when not -1.
     */
    public void writeTo(XmlWriter writer)
    {
      writer.openTag("cellStyle");

      if ( builtinId>=0 )
        writer.attributeInt("builtinId",builtinId);

      if ( customBuiltin!=-1 )
        writer.attributeInt("customBuiltin",customBuiltin);

      if ( hidden!=-1 )
        writer.attributeInt("hidden",hidden);

      if ( iLevel>=0 )
        writer.attributeInt("iLevel",iLevel);

      if ( xfId>=0 )
        writer.attributeInt("xfId",xfId);

      if ( name!=null )
        writer.attribute("name",name);

      writer.closeStartTag();
    }
  }

  /**
   * A differential format; its parts are written inline, not by id.
   */
  public static class Dxf
  {
    public CellFont font;
    public CellFill fill;
    public Border border;
    public NumberFormat numberFormat;
    public CellAlignment alignment;
    public Protection protection;
    private int index;

    public Dxf(int index)
    {
      this.index=index;
    }

    public void writeTo(XmlWriter writer)
    {
      writer.beginElement("dxf");
      if ( font!=null )
        font.writeTo(writer);
      if ( fill!=null )
        fill.writeTo(writer);
      if ( border!=null )
        border.writeTo(writer);
      if ( numberFormat!=null )
        numberFormat.writeTo(writer);
      if ( alignment!=null )
        alignment.writeTo(writer);
      if ( protection!=null )
        protection.writeTo(writer);
      writer.endElement();
    }
  }

  /**
   * A cell format entry. index is its position in its table; font, fill, border and numberFormat
   * are written by their ids, so those objects must sit in the workbook lists that are written.
   */
  public static class CellFormat
  {
    public NumberFormat numberFormat;
    public CellFormat parentFormat;
    public CellAlignment alignment;
    public Protection protection;
    public int applyAlignment=-1;
    public int applyBorder=-1;
    public int applyFill=-1;
    public int applyFont=-1;
    public int applyNumberFormat=-1;
    public int applyProtection=-1;
    public int pivotButton=-1;
    public int quotePrefix=-1;
    private int index;
    public CellFont font;
    public CellFill fill;
    public Border border;

    public CellFormat(int index)
    {
      this.index=index;
    }

    public CellFormat(int index,CellFont font,CellFill fill,Border border)
    {
      this.index=index;
      this.font=font;
      this.fill=fill;
      this.border=border;
    }

    /**
     * xfId comes from parentFormat's index, and apply flags still at -1 are omitted.
     */
    public void writeTo(XmlWriter writer)
    {
      writer.startTag("xf");

      if ( numberFormat!=null )
        writer.attributeInt("numFmtId",numberFormat.id);

      if ( applyNumberFormat!=-1 )
        writer.attributeInt("applyNumberFormat",applyNumberFormat);

      if ( parentFormat!=null )
        writer.attributeInt("xfId",parentFormat.index);

      if ( font!=null )
        writer.attributeInt("fontId",font.index);

      if ( applyFont!=-1 )
        writer.attributeInt("applyFont",applyFont);

      if ( fill!=null )
        writer.attributeInt("fillId",fill.index);

      if ( applyFill!=-1 )
        writer.attributeInt("applyFill",applyFill);

      if ( border!=null )
        writer.attributeInt("borderId",border.index);

      if ( applyBorder!=-1 )
        writer.attributeInt("applyBorder",applyBorder);

      if ( pivotButton!=-1 )
        writer.attributeInt("pivotButton",pivotButton);

      if ( quotePrefix!=-1 )
        writer.attributeInt("quotePrefix",quotePrefix);

      if ( applyAlignment!=-1 )
        writer.attributeInt("applyAlignment",applyAlignment);

      if ( applyProtection!=-1 )
        writer.attributeInt("applyProtection",applyProtection);

      writer.beginContent();

      if ( alignment!=null )
        alignment.writeTo(writer);

      if ( protection!=null )
        protection.writeTo(writer);

      writer.endElement();
    }
  }

  /**
   * A worksheet: rows ordered by index, columns, merge ranges and page settings, written by
   * writeTo. sheetId names its part file and relId its workbook relationship.
   */
  public static class Sheet
  {
    private List<MergeCell> mergeCells;
    private Drawing drawing;
    private List<XmlWriter.XmlElement> extraElements;
    private PageSetup pageSetup;
    private PrintOptions printOptions;
    /**
     * The index of the row last made by createRow; getOrCreateRow restores it after creating a
     * row.
     */
    public int currentRow;
    private boolean visible=true;
    private List<Column> columns=new ArrayList<>();
    private List<Row> rows=new ArrayList<>();
    private SheetViews sheetViews=new SheetViews();
    private SheetFormat sheetFormat=new SheetFormat();
    private PageMargins pageMargins=new PageMargins();
    public XlsxWorkbook workbook;
    private int sheetId;
    private String name;
    private String relId;

    public Sheet(XlsxWorkbook workbook)
    {
      // The id is one more than the largest id in the workbook, taken before the sheet joins the
      // list, so with sheets 1 and 2 already present the next one gets id 3.
      this(workbook,workbook.nextSheetId());
    }

    /**
     * Sets the default name, relId, a default row height of 15 and one default view showing grid
     * lines and headers.
     */
    public Sheet(XlsxWorkbook workbook,int sheetId)
    {
      this.workbook=workbook;
      this.sheetId=sheetId;
      this.name="Sheet"+sheetId;
      // r:id relates to the workbook.xml.rels list of relIds
      this.relId="rId"+(sheetId+2);
      sheetFormat.defaultRowHeight=15f;

      SheetViews.SheetView view=new SheetViews.SheetView();
      view.workbookViewId=0;
      view.showRowColHeaders=1;
      view.showGridLines=1;
      sheetViews.views.add(view);
    }

    private String state()
    {
      return visible?"visible":"hidden";
    }

    private boolean hasDrawing()
    {
      return drawing!=null;
    }

    private MergeCell addMergeCellEntry(MergeCell mc)
    {
      if ( mergeCells==null )
        mergeCells=new ArrayList<>();
      mergeCells.add(mc);
      return mc;
    }

    /**
     * The new index is the current row count plus one: with rows 1 and 2 present the appended row
     * is 3.
     */
    public Row appendRow()
    {
      return createRow(rows.size()+1);
    }

    /**
     * Adds a row at rowIndex and sets currentRow. Rows stay sorted; a row with an index already
     * present is inserted before the existing one rather than replacing it.
     */
    public Row createRow(int rowIndex)
    {
      currentRow=rowIndex;
      Row row=new Row(this,rowIndex);
      int count=rows.size();
      if ( count!=0 && rows.get(count-1).index>=rowIndex )
      {
        // Insert after the last row with a smaller index
        int position;
        // Walks back from the second-to-last row: with rows 1, 2, 5 and rowIndex 3 it stops at row
        // 2 and inserts at position 2, giving 1, 2, 3, 5.
        for(position=rows.size()-2;position>=0 && rows.get(position).index>=rowIndex;position--)
        {
        }
        rows.add(position+1,row);
        return row;
      }
      rows.add(row);
      return row;
    }

    /**
     * Each call appends a new format to the workbook.
     */
    public CellFormat defaultFormat()
    {
      return workbook.newDefaultCellStyle();
    }

    /**
     * Copies font, fill, border, number format and alignment into a new workbook format; the
     * objects are shared, not cloned, and protection and apply flags are not copied.
     */
    public CellFormat copyFormat(CellFormat src)
    {
      CellFormat format=workbook.newDefaultCellStyle();
      format.font=src.font;
      format.fill=src.fill;
      format.border=src.border;
      format.numberFormat=src.numberFormat;
      format.alignment=src.alignment;
      return format;
    }

    /**
     * Returns a sheet not yet in the workbook list, with the next sheetId. Rows, cells, columns
     * and merge ranges are copied; extra elements, format, views, margins, page setup and print
     * options are shared with this sheet, so changing one of them on the copy also changes the
     * original.
     */
    public Sheet copy()
    {
      Sheet sheet=new Sheet(workbook);
      sheet.name=name;
      sheet.visible=visible;
      for(Row row:rows)
        sheet.rows.add(row.copy(sheet));

      for(Column column:columns)
        sheet.columns.add(column.copy());

      if ( mergeCells!=null )
      {
        sheet.mergeCells=new ArrayList<>();
        for(MergeCell mc:mergeCells)
          sheet.mergeCells.add(mc.copy());
      }

      if ( drawing!=null )
      {
        // The copy gets a new drawing holding the same image objects.
        sheet.drawing=sheet.workbook.newDrawing();
        sheet.drawing.images.addAll(drawing.images);
      }

      sheet.extraElements=extraElements;
      sheet.sheetFormat=sheetFormat;
      sheet.sheetViews=sheetViews;
      sheet.pageMargins=pageMargins;
      sheet.pageSetup=pageSetup;
      sheet.printOptions=printOptions;

      return sheet;
    }

    /**
     * Returns the row with index or creates one; currentRow keeps its old value even when a row is
     * created.
     */
    public Row getOrCreateRow(int index)
    {
      for( Row ri:rows )
      {
        if ( ri.index==index )
          return ri;
      }
      int cr=currentRow;
      try
      {
        return createRow(index);
      }
      finally
      {
        currentRow=cr;
      }
    }

    public List<Row> getRows()
    {
      return rows;
    }

    public int getRowCount()
    {
      return rows.size();
    }

    public CellFormat headerFormat()
    {
      return workbook.headerStyle();
    }

    public CellFormat titleFormat()
    {
      return workbook.titleStyle();
    }

    /**
     * col and row are zero-based and the row is made one-based here, so setIntCell(0, 0, 5) sets
     * A1; an existing cell is updated rather than duplicated.
     */
    public void setIntCell(int col,int row,int value)
    {
      getOrCreateRow(row+1).updateInt(col,value);
    }

    public void setStringCell(int col,int row,String text)
    {
      getOrCreateRow(row+1).updateString(col,text);
    }

    /**
     * With a title, makes row 3 with a new bold format as the row default and the title in column
     * 0; without one, makes row 2. Each call with a title appends a new cell format.
     */
    public Row createHeaderRow(String title)
    {
      Row row;
      if ( title!=null && title.length()>0 )
      {
        CellFormat headerFormat=workbook.newCellFormatWithFont(workbook.boldFont());
        row=createRow(3);
        row.setDefaultFormat(headerFormat);
        row.setString(0,title);
      }
      else
        row=createRow(2);
      return row;
    }

    /**
     * Adds an italic, right-aligned label in col. Its format copies the row default when there is
     * one; otherwise the untitled row is moved from index 2 to 3 and a default format is used.
     */
    public Row createLabeledRow(String title,String label,int col)
    {
      Row row=createHeaderRow(title);

      if ( label!=null && label.length()>0 )
      {
        CellFormat format;
        if ( row.getDefaultFormat()!=null )
          format=copyFormat(row.getDefaultFormat());
        else
        {
          // Changes only the row index; cells already in the row keep the row number they were
          // created with.
          row.index++;
          format=workbook.newDefaultCellStyle();
        }
        format.font=workbook.newFontStyle();
        format.font.italic=true;
        format.alignment=new CellAlignment(CellAlignment.HorizontalAlignment.Right);
        row.setString(col,label).setStyle(format);
      }
      return row;
    }

    /**
     * Appends a row 1.2 times its current height, which is 18 for the default 15, with title in
     * column 0 in a 14-point bold format.
     */
    public Row createTitleRow(String title)
    {
      Row row=appendRow();
      row.setHeight(row.getHeight()*1.2f);
      CellFont font=workbook.newFontStyle();
      font.bold=true;
      font.size=14;
      CellFormat format=workbook.newCellFormatWithFont(font);
      row.setString(0,title).setStyle(format);
      return row;
    }

    /**
     * Extra elements kept from a loaded file are written first, before sheetViews, followed by the
     * known sections in a fixed order.
     */
    public void writeTo(XmlWriter writer)
    {
      writer.startTag("worksheet").increaseIndent().attributeOnNewLine("xmlns","http://schemas.openxmlformats.org/spreadsheetml/2006/main")
              .attributeOnNewLine("xmlns:r","http://schemas.openxmlformats.org/officeDocument/2006/relationships").beginContent().decreaseIndent();

      if ( extraElements!=null )
      {
        for (XmlWriter.XmlElement element : extraElements)
          element.writeTo(writer);
      }

      sheetViews.writeTo(writer);
      sheetFormat.writeTo(writer);

      if ( columns.size()>0 )
      {
        writer.beginElement("cols");
        for(Column col:columns)
        {
          col.writeTo(writer);
        }
        writer.endElement();
      }

      writer.beginElement("sheetData");
      for(Row row:rows)
        row.writeTo(writer);
      writer.endElement();

      if ( mergeCells!=null && mergeCells.size()>0 )
      {
        writer.startTag("mergeCells").attributeInt("count",mergeCells.size()).beginContent();

        for(MergeCell mc:mergeCells)
          mc.writeTo(writer);

        writer.endElement();
      }

      if ( printOptions!=null )
        printOptions.writeTo(writer);
      pageMargins.writeTo(writer);
      if ( pageSetup!=null )
        pageSetup.writeTo(writer);

      if ( hasDrawing() )
        writer.elementWithAttribute("drawing","r:id",drawing.relId);

      writer.endElement();
    }

    /**
     * Finds by Column index, not by min or max.
     */
    public Column findColumn(int index)
    {
      for(Column c:columns)
      {
        if ( c.index==index )
          return c;
      }
      return null;
    }

    public Border newBorderStyle()
    {
      return workbook.newBorderStyle();
    }

    /**
     * Uses the column count as index, so the first appended column is index 0 and is written with
     * min and max 1.
     */
    public Column appendColumn(float width)
    {
      return createColumn(columns.size(),width);
    }

    public Column addColumn(int index)
    {
      return createColumn(index,-1f);
    }

    /**
     * Marks every column created here as custom width, including addColumn's, whose width of -1 is
     * not written.
     */
    public Column createColumn(int index,float width)
    {
      Column col=new Column(index);
      col.width=width;
      col.customWidth=1;
      columns.add(col);
      return col;
    }

    public CellFill solidFill(String color)
    {
      Color fillColor=new Color(color);
      return workbook.newSolidFill(fillColor);
    }

    /**
     * Column indexes are zero-based and rows one-based: mergeRange(0, 1, 2, 1) merges "A1:C1".
     */
    public MergeCell mergeRange(int c1, int r1, int c2, int r2)
    {
      return addMergeCellEntry(new MergeCell(c1,r1,c2,r2));
    }

    /**
     * A reference or range in A1 form; last is null for a single reference.
     */
    public static class CellRange
    {
      private String first;
      private String last;

      /**
       * Column indexes are zero-based and rows one-based: (0, 1, 1, 5) gives "A1:B5".
       */
      public CellRange(int col1,int row1,int col2,int row2)
      {
        this(Column.columnName(col1)+row1,Column.columnName(col2)+row2);
      }

      public CellRange(String first)
      {
        this.first=first;
        last=null;
      }

      public CellRange(String first,String last)
      {
        this.first=first;
        this.last=last;
      }

      public CellRange copy()
      {
        return new CellRange(first,last);
      }

      /**
       * "A1:A5" becomes "SUM(A1:A5)".
       */
      public String toSumFormula()
      {
        return "SUM("+toString()+")";
      }

      @Override
      public String toString()
      {
        if ( last==null )
          return first;
        return first.concat(":").concat(last);
      }
    }

    /**
     * One merged range, written as a mergeCell element with its ref.
     */
    public static class MergeCell
    {
      private CellRange range;

      public MergeCell(int col1,int row1,int col2,int row2)
      {
        this.range=new CellRange(col1,row1,col2,row2);
      }

      public MergeCell(CellRange range)
      {
        this.range=range;
      }

      public MergeCell(String range)
      {
        this.range=new CellRange(range);
      }

      public MergeCell copy()
      {
        return new MergeCell(range.copy());
      }

      public void writeTo(XmlWriter writer)
      {
        writer.elementWithAttribute("mergeCell","ref",range.toString());
      }
    }

    /**
     * Inline rich text made of runs; joinText concatenates the runs' text and skips null.
     */
    public static class InlineString
    {
      private List<RunStyle> runs=new ArrayList<>();

      public static String joinText(List<RunStyle> items)
      {
        StringBuilder sb=new StringBuilder();
        for( RunStyle r:items )
        {
          String s=r.getText();
          if ( s!=null )
            sb.append(s);
        }
        return sb.toString();
      }

      public RunStyle addRun(RunStyle r)
      {
        runs.add(r);
        return r;
      }

      public String getText()
      {
        return joinText(runs);
      }

      public void writeTo(XmlWriter writer)
      {
        writer.startTag("is").beginContent();
        for(RunStyle r:runs)
        {
          r.writeTo(writer);
        }
        writer.endElement();
      }
    }

    /**
     * One cell. value holds an Integer index, an Integer or Double, a Boolean, a Date, an
     * InlineString or a String depending on type, and writeTo casts by type, so value and type
     * must agree. A new cell is Number with no value.
     */
    public static class Cell
    {
      private Object value;
      private CellFormula formula;
      private CellFormat style;
      private int cellMetadata=-1;
      private int valueMetadata=-1;
      private int phonetic=-1;
      private Sheet sheet;
      public int column;
      private int row;
      private CellType type;

      public Cell(Sheet sheet,int col,int row)
      {
        this.sheet=sheet;
        column=col;
        this.row=row;
        type=CellType.Number;
      }

      private Cell copy(Sheet s)
      {
        Cell c=new Cell(s,column,row);
        c.value=value;
        c.formula=formula;
        c.type=type;
        c.style=style;
        c.cellMetadata=cellMetadata;
        c.valueMetadata=valueMetadata;
        c.phonetic=phonetic;
        return c;
      }

      /**
       * Strips a leading "=" and escapes XML characters: "=A1>0" becomes "A1&gt;0" and "=B1&\"x\""
       * becomes "B1&amp;&quot;x&quot;". A null text gives a formula with null text.
       */
      private void setFormula(String text)
      {
        if ( text!=null )
        {
          if ( text.startsWith("=") )
            text=text.substring(1);

          text=escapeXml(text).replace(">","&gt;").replace("'","&apos;").replace("\"","&quot;");
        }
        formula=new CellFormula(text);
      }

      public void setStyle(CellFormat format)
      {
        style=format;
      }

      public void setDouble(double value)
      {
        this.value=value;
        type=CellType.Number;
      }

      public void setInt(int value)
      {
        this.value=value;
        type=CellType.Number;
      }

      /**
       * Stores the shared string index, adding the text to the table if needed; null or empty text
       * leaves no value but still sets the SharedString type.
       */
      public void setString(String value)
      {
        this.value=value!=null && value.length()!=0?Integer.valueOf(sheet.workbook.sharedStrings.indexFor(value)):null;
        type=CellType.SharedString;
      }

      /**
       * Cells with neither value nor formula are written as an empty c element that still carries
       * r, s and t.
       */
      public void writeTo(XmlWriter writer)
      {
        boolean noContent=value==null && formula==null;
        if ( noContent )
          writer.openTag("c");
        else
          writer.startTag("c");

        // Column 0 on row 3 gives "A3".
        writer.attribute("r",Column.columnName(column)+row);
        if ( style!=null )
          writer.attributeInt("s",style.index);
        if ( cellMetadata!=-1 )
          writer.attributeInt("cm",cellMetadata);
        if ( valueMetadata!=-1 )
          writer.attributeInt("vm",valueMetadata);
        if ( phonetic!=-1 )
          writer.attributeInt("ph",phonetic);

        String ts=null;
        switch (type)
        {
          case SharedString:
            ts="s";
            break;
          case Number:
            ts="n";
            break;
          case Boolean:
            ts="b";
            break;
          case Date:
            ts="d";
            break;
          case RichText:
            ts="inlineStr";
            break;
          case StringX:
            ts="str";
            break;
          case Error:
            ts="e";
            break;
          default:
            break;
        }
        if ( ts!=null )
          writer.attribute("t",ts);

        if ( noContent )
          writer.closeStartTag();
        else
        {
          writer.beginContent();
          if ( formula!=null )
            formula.writeTo(writer);
          if ( value!=null )
          {
            switch (type)
            {
              case SharedString:
                writer.intElement("v",(Integer)value);
                break;
              case Number:
                // Number values set by setInt stay Integer and are written as such, while values
                // read from files are Double.
                if ( value instanceof Integer )
                  writer.intElement("v",(Integer)value);
                else
                  writer.doubleElement("v",(Double)value);
                break;
              case Boolean:
                writer.intElement("v",((Boolean)value)?1:0);
                break;
              case Date:
                writer.stringElement("v",formatDate((Date)value));
                break;
              case RichText:
                ((InlineString)value).writeTo(writer);
                break;
              default:
                // StringX and Error values are written as escaped strings.
                writer.stringElement("v",escapeXml((String)value));
                break;
            }
          }
          writer.endElement();
        }
      }

      /**
       * Formula attributes default to -1 or null and are written only when set.
       */
      public static class CellFormula
      {
        private String r1;
        private String r2;
        private String ref;
        private String formulaType;
        private int aca=-1;
        private int bx=-1;
        private int ca=-1;
        private int del1=-1;
        private int del2=-1;
        private int dt2D=-1;
        private int si=-1;
        private String text;

        public CellFormula(String formula)
        {
          text=formula;
        }

        public void writeTo(XmlWriter writer)
        {
          writer.startTag("f");
          if ( aca!=-1 )
            writer.attributeInt("aca",aca);
          if ( bx!=-1 )
            writer.attributeInt("bx",bx);
          if ( ca!=-1 )
            writer.attributeInt("ca",ca);
          if ( del1!=-1 )
            writer.attributeInt("del1",del1);
          if ( del2!=-1 )
            writer.attributeInt("del2",del2);
          if ( dt2D!=-1 )
            writer.attributeInt("dt2D",dt2D);
          if ( r1!=null )
            writer.attribute("r1",r1);
          if ( r2!=null )
            writer.attribute("r2",r2);
          if ( ref!=null )
            writer.attribute("ref",ref);
          if ( si!=-1 )
            writer.attributeInt("si",si);
          if ( formulaType!=null )
            writer.attribute("t",formulaType);
          // The text goes out as element content; it is already in escaped form from setFormula or
          // readCellFormula.
          writer.openContentTag(false);
          writer.text(text);
          writer.closeElement(false);
        }
      }

      /**
       * The constant order is not written; the file uses the t codes chosen in Cell.writeTo.
       */
      public enum CellType
      {
        StringX,SharedString,RichText,Number,Boolean,Date,Error
      }
    }

    /**
     * A row; index is one-based and cells are kept ordered by column.
     */
    public static class Row
    {
      private CellFormat defaultFormat;
      private CellFormat rowFormat;
      String spans;
      private List<Cell> cells=new ArrayList<>();
      int customFormat=-1;
      int hidden=-1;
      public int outlineLevel=-1;
      int collapsed=-1;
      private float height=-1F;
      private int customHeight=-1;
      int ph=-1;
      int thickBottom=-1;
      int thickTop=-1;
      private Sheet sheet;
      public int index;

      public Row(Sheet sheet,int index)
      {
        this.sheet=sheet;
        this.index=index;
      }

      private Cell findCell(int col)
      {
        for(Cell c:cells)
        {
          if ( c.column==col )
            return c;
        }
        return null;
      }

      /**
       * Adds a cell at column using the row's default format. Cells stay sorted; a cell at a
       * column already present is placed before the old one, so findCell returns the new cell and
       * both are written.
       */
      public Cell createCell(int column)
      {
        Cell cell=new Cell(sheet,column,index);
        if ( defaultFormat!=null )
          cell.setStyle(defaultFormat);

        int count=cells.size();
        if ( count!=0 && cells.get(count-1).column>=column )
        {
          int position;
          for(position=cells.size()-2;position>=0 && cells.get(position).column>=column;position--)
          {
          }
          cells.add(position+1,cell);
          return cell;
        }
        cells.add(cell);
        return cell;
      }

      /**
       * The set methods always add a new cell; updateInt and updateString change an existing one
       * instead.
       */
      public Cell setDouble(int column,double value)
      {
        Cell cell=createCell(column);
        cell.setDouble(value);
        return cell;
      }

      public Cell setInt(int column, int value)
      {
        Cell cell=createCell(column);
        cell.setInt(value);
        return cell;
      }

      public Cell setString(int column, String value)
      {
        Cell cell=createCell(column);
        cell.setString(value);
        return cell;
      }

      public Cell setFormula(int column,String formula)
      {
        Cell cell=createCell(column);
        cell.setFormula(formula);
        return cell;
      }

      /**
       * Sums column from row1 to row2 in the same column: setSum(2, 1, 10) gives SUM(C1:C10).
       */
      public Cell setSum(int column,int row1,int row2)
      {
        return setFormula(column,new CellRange(column,row1,column,row2).toSumFormula());
      }

      /**
       * Sets the height to the sheet's default plus delta and marks it custom.
       */
      public void setHeightFromDefault(float delta)
      {
        setHeight(sheet.sheetFormat.defaultRowHeight+delta);
      }

      /**
       * Copies cells into sheet; formats, formulas and values are shared, not cloned.
       */
      public Row copy(Sheet sheet)
      {
        Row r=new Row(sheet,index);
        for(Cell c:cells)
          r.cells.add(c.copy(sheet));

        r.defaultFormat=defaultFormat;
        r.rowFormat=rowFormat;
        r.customFormat=customFormat;
        r.hidden=hidden;
        r.outlineLevel=outlineLevel;
        r.collapsed=collapsed;
        r.height=height;
        r.customHeight=customHeight;
        r.ph=ph;
        r.spans=spans;
        r.thickBottom=thickBottom;
        r.thickTop=thickTop;
        return r;
      }

      /**
       * -1 means unset, in which case the sheet's default row height is returned.
       */
      public float getHeight()
      {
        if ( height!=-1 )
          return height;
        return sheet.sheetFormat.defaultRowHeight;
      }

      public CellFormat getDefaultFormat()
      {
        return defaultFormat;
      }

      /**
       * Reads a cell as int. Numbers are truncated, so 3.9 gives 3, booleans give 1 or 0, and text
       * types are parsed, so "12" gives 12 while "1.5" or a missing cell gives defVal.
       */
      public int getInt(int col,int defVal)
      {
        Cell c=findCell(col);
        if ( c!=null && c.value!=null )
        {
          String s=null;
          switch (c.type)
          {
            case SharedString:
              s=sheet.workbook.sharedStrings.textAt((Integer)c.value);
              break;
            case Number:
              if ( c.value instanceof Integer )
                return (Integer)c.value;
              return (int)((Double)c.value).doubleValue();
            case Boolean:
              return ((Boolean)c.value)?1:0;
            case Date:
              return (int)((Date)c.value).getTime();
            case RichText:
              s=((InlineString)c.value).getText();
              break;
            case StringX:
              s=(String)c.value;
              break;
            default:
              break;
          }

          if ( s!=null )
          {
            try
            {
              return Integer.parseInt(s);
            }
            catch (Throwable ignored)
            {
              return defVal;
            }
          }
        }
        return defVal;
      }

      /**
       * Converts a cell to text by type; a missing cell or value gives defVal.
       */
      public String getString(int col,String defVal)
      {
        Cell c=findCell(col);
        if ( c!=null && c.value!=null )
        {
          switch (c.type)
          {
            case SharedString:
              return sheet.workbook.sharedStrings.textAt((Integer)c.value);
            case Number:
              if ( c.value instanceof Integer )
                return String.valueOf(c.value);
              // Whole doubles print without decimals and others with at most four, rounded
              // half-even and without grouping: 2.0 gives "2", 3.14159 gives "3.1416" and
              // 1234567.0 gives "1234567".
              if ( sheet.workbook.decimalFormat==null )
              {
                sheet.workbook.decimalFormat=new DecimalFormat("#");
                sheet.workbook.decimalFormat.setMaximumFractionDigits(4);
                sheet.workbook.decimalFormat.setGroupingUsed(false);
              }
              return sheet.workbook.decimalFormat.format(c.value);
            case Boolean:
              return ((Boolean)c.value)?"1":"0";
            case Date:
              return formatDate((Date)c.value);
            case RichText:
              return ((InlineString)c.value).getText();
            default:
              return (String)c.value;
          }
        }
        return defVal;
      }

      /**
       * Returns the cell's Date only for Date cells; anything else gives the epoch, Date(0).
       */
      public Date getDate(int col)
      {
        Cell c=findCell(col);
        if ( c!=null && c.value!=null && c.type==Cell.CellType.Date )
          return (Date)c.value;
        return new Date(0L);
      }

      /**
       * A missing cell reports Number, the type new cells start with.
       */
      public Cell.CellType getType(int col)
      {
        Cell cell=findCell(col);
        if ( cell!=null )
          return cell.type;
        return Cell.CellType.Number;
      }

      /**
       * Updates the cell at column, or adds one when none exists.
       */
      public Cell updateInt(int column,int val)
      {
        Cell cell=findCell(column);
        if ( cell==null )
          return setInt(column,val);
        cell.setInt(val);
        return cell;
      }

      public Cell updateString(int column,String newValue)
      {
        Cell cell=findCell(column);
        if ( cell==null )
          return setString(column,newValue);
        cell.setString(newValue);
        return cell;
      }

      /**
       * Any explicit height also sets customHeight to 1.
       */
      public void setHeight(float height)
      {
        this.height=height;
        this.customHeight=1;
      }

      public void setDefaultFormat(CellFormat format)
      {
        defaultFormat=format;
      }

      /**
       * r is always written and other attributes only when set; customFormat is written together
       * with s.
       */
      public void writeTo(XmlWriter writer)
      {
        writer.startTag("row").attributeInt("r",index);
        if ( hidden!=-1 )
          writer.attributeInt("hidden",hidden);
        if ( outlineLevel!=-1 )
          writer.attributeInt("outlineLevel",outlineLevel);
        if ( collapsed!=-1 )
          writer.attributeInt("collapsed",collapsed);
        if ( rowFormat!=null )
        {
          writer.attributeInt("s",rowFormat.index);
          writer.attributeInt("customFormat",customFormat);
        }
        if ( ph!=-1 )
          writer.attributeInt("ph",ph);
        if ( height!=-1 )
          writer.attributeFloat("ht",height);
        if ( customHeight!=-1 )
          writer.attributeInt("customHeight",customHeight);
        if ( thickBottom!=-1 )
          writer.attributeInt("thickBot",thickBottom);
        if ( thickTop!=-1 )
          writer.attributeInt("thickTop",thickTop);
        if ( spans!=null )
          writer.attribute("spans",spans);

        writer.beginContent();

        for(Cell c:cells)
          c.writeTo(writer);

        writer.endElement();
      }
    }

    /**
     * A col range. index is the caller's position or id; min and max are one-based, and bestFit
     * starts at 1 so columns made in code write it.
     */
    public static class Column
    {
      private CellFormat style;
      private float width=-1;
      private int customWidth=-1;
      private int bestFit=1;
      public int hidden=-1;
      int outlineLevel=-1;
      int collapsed=-1;
      int phonetic=-1;
      private int index;
      int min;
      int max;

      /**
       * min and max start as the one-based index, so Column(0) covers column 1.
       */
      public Column(int index)
      {
        this.index=index;
        max=min=index+1;
      }

      // Column index (0 based) from the letters of a cell reference
      public static int columnIndex(String cellColumn)
      {
        char[] cols=(Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD?cellColumn.toUpperCase(Locale.ROOT):cellColumn.toUpperCase()).toCharArray();
        int col=0;
        // Letters add up in base 26 with A as 1 and digits are skipped: "AB12" gives 1, then
        // 1*26+2 = 28, returned as 27. A "$" is accepted only as the first character, so "$B3"
        // gives 1 while "$B$3" throws.
        for(int i=0;i<cols.length;i++)
        {
          int c=cols[i];
          if ( c=='$' )
          {
            if ( i!=0 )
              throw new IllegalArgumentException("Bad col ref format '"+cellColumn+"'");
          }
          else if ( c<'0' || c>'9' )
          {
            col=col*26+(c-'A'+1);
          }
        }
        return col-1;
      }

      /**
       * Inverse of columnIndex: 0 gives "A", 25 "Z", 26 "AA" and 27 "AB"; each step takes the last
       * letter and subtracts 1 from the quotient because the letters have no zero digit.
       */
      public static String columnName(int colIndex)
      {
        StringBuilder sb=new StringBuilder();
        do
        {
          sb.insert(0,(char)(colIndex%26+65));
          colIndex=colIndex/26-1;
        } while (colIndex>=0);
        return sb.toString();
      }

      /**
       * Copies every field into a new Column; style is shared.
       */
      private Column copy()
      {
        Column c=new Column(index);
        c.min=min;
        c.max=max;
        c.width=width;
        c.customWidth=customWidth;
        c.bestFit=bestFit;
        c.style=style;
        c.hidden=hidden;
        c.outlineLevel=outlineLevel;
        c.collapsed=collapsed;
        c.phonetic=phonetic;
        return c;
      }

      public void addWidth(float value)
      {
        width+=value;
        customWidth=1;
      }

      public void setStyle(CellFormat format)
      {
        style=format;
      }

      /**
       * min and max are always written, other attributes only when set.
       */
      public void writeTo(XmlWriter writer)
      {
        writer.openTag("col").attributeInt("min",min).attributeInt("max",max);

        if ( width!=-1 )
          writer.attributeFloat("width",width);
        if ( customWidth!=-1 )
          writer.attributeInt("customWidth",customWidth);
        if ( bestFit!=-1 )
          writer.attributeInt("bestFit",bestFit);
        if ( hidden!=-1 )
          writer.attributeInt("hidden",hidden);
        if ( style!=null )
          writer.attributeInt("style",style.index);
        if ( outlineLevel!=-1 )
          writer.attributeInt("outlineLevel",outlineLevel);
        if ( collapsed!=-1 )
          writer.attributeInt("collapsed",collapsed);
        if ( phonetic!=-1 )
          writer.attributeInt("phonetic",phonetic);

        writer.closeStartTag();
      }
    }
  }

  /**
   * One entry of workbook.xml's sheets list, used to name sheets by id.
   */
  private class SheetRef
  {
    int sheetId;
    String name;
  }
}

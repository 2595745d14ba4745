/*
 * Fills the AcroForm fields of a PDF from a storage file with iText: a PdfReader loads the source
 * and a PdfStamper writes the filled copy, either into an in-memory buffer or straight into a
 * target file. Callers first call fillFromFile or fillToOutput, then set field values, and then
 * either save the buffer, merge several buffered fillers into one PDF, or, when no form was
 * recognized, write out the field names for sharing. The reader, stamper, fields and output
 * streams are shared instance state that releaseStreams closes and clears, and a fill method must
 * succeed before any field setter is used.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSmartCopy;
import com.itextpdf.text.pdf.PdfStamper;

import com.service.common.AppUtils;
import com.service.common.file.FileUtils;

import app.share.ShareHelper;
import app.share.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;

public class PdfFormFiller {

    private PdfReader reader = null;
	private PdfStamper stamper = null;
	private FileUtils.StorageFile sourceFile;
	private FileUtils.StorageFile destFile;
	/**
	 * Fields of the stamper, set by fillAndStamp and null until then.
	 */
	private AcroFields fields;

	public Activity activity;
	public PdfFormFiller(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Stream to the target file when output is written directly; releaseStreams closes it and then
	 * calls scanAndClearTemp on destFile.
	 */
	private OutputStream fileStream = null;
	/**
	 * In-memory output used by fillFromFile; saveTo copies it out and mergeDocuments reads it.
	 */
	private ByteArrayOutputStream buffer = null;

	/**
	 * Appends .pdf to the name after FileUtils has removed illegal characters from it.
	 */
	private static String getFileName(String baseName) {
		return FileUtils.removeIllegalChars(baseName).concat(".pdf");
	}

	/**
	 * Runs on the UI thread, so it can be called from a worker thread; the dialog title is the
	 * source file name.
	 */
	private void showError(final FileUtils.StorageFile source) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(activity).setTitle(
						source.getFileName(activity)).setIcon(AppUtils.getAppIcon(activity))
						.setMessage(R.string.pdf_hasNoField)
						.setCancelable(false).setPositiveButton(
						android.R.string.ok, null).show();
			}
		});
	}

	/**
	 * Closing the stamper finishes the PDF and writes it to its output stream; setting it to null
	 * makes later calls do nothing.
	 */
	private void closeStamper() {
		try {
			if (stamper != null) {
				stamper.close();
				stamper = null;
			}
		} catch (Exception e) {
			ShareHelper.reportActivityException(e, activity);
		}
	}

	/**
	 * Loads a bundled font with Identity-H encoding and embeds it, so any glyph the font has can
	 * appear in the output.
	 */
	private BaseFont createFont () throws DocumentException, IOException {
	    String fontPath = "assets/Kelvinch-Roman.otf";
	    return BaseFont.createFont(fontPath, BaseFont.IDENTITY_H, BaseFont.EMBEDDED);
    }

    /**
     * Each filler must have been filled into a buffer by fillFromFile; its stamper is flattened
     * and closed so the buffer holds a complete PDF, and that PDF's pages are appended.
     * PdfSmartCopy reuses identical resources across the documents. Returns true only once every
     * document is copied, reports any exception and returns false, and releases every filler in
     * the finally block.
     */
    public static boolean mergeDocuments(Activity activity, FileUtils.StorageFile destination, String name, ArrayList<PdfFormFiller> filled) {


		Document document = new Document();
		OutputStream tempFile = null;
		try {
			tempFile = destination.openOutputStream(activity, getFileName(name));
			PdfCopy copy = new PdfSmartCopy(document, tempFile);
			document.open();

			for (PdfFormFiller filler : filled) {
				// Flattening must be set before closeStamper, because closing is what applies it.
				filler.setFlattening(true);
				filler.closeStamper();
				ByteArrayOutputStream buffer = filler.getBuffer();
				PdfReader reader = new PdfReader(buffer.toByteArray());

				copy.addDocument(reader);
				reader.close();
				filler.releaseStreams();
			}

			copy.close();
			document.close();
			destination.scanAndClearTemp(activity);

			return true;

		} catch (Exception e) {
			ShareHelper.reportActivityException(e, activity);

		} finally {
			// Runs on both the success and the failure path; isOpen skips a second close after a
			// normal finish.
			try {
				if (document.isOpen())
					document.close();
			} catch (Exception ignored) {
			}
			FileUtils.closeQuietly(tempFile);
			for (PdfFormFiller filler : filled)
				filler.releaseStreams();
		}
		return false;
    }
    private ByteArrayOutputStream getBuffer() {
		return buffer;
	}

	/**
	 * Opens the source; if iText finds no fields but the catalog has an AcroForm dictionary, every
	 * page's annotations are added to the form's field array so they are read as fields. Returns
	 * true with the reader and stamper left open for the caller when fields exist; otherwise it
	 * shows an error dialog or toast, or reports the exception, and returns false.
	 */
	private boolean fillAndStamp(FileUtils.StorageFile source, boolean createFont,
			OutputStream outputStream) {

		boolean flattenForm = false;
		try {
			reader = new PdfReader(source.openInputStream(activity));

            AcroFields readerFields = reader.getAcroFields();
            boolean noFieldsFound = readerFields.getFields().size() == 0;

            // no fields recognized: register the page annotations as form fields
            if (noFieldsFound) {
                PdfDictionary acroForm = reader.getCatalog().getAsDict(PdfName.ACROFORM);
                if (acroForm != null) {
                    flattenForm = true;

                    PdfArray formFields = acroForm.getAsArray(PdfName.FIELDS);
                    // iText numbers pages from 1, hence the loop runs from 1 up to
                    // getNumberOfPages inclusive.
                    for (int i = 1; i <= reader.getNumberOfPages(); i++) {
                        PdfArray array = reader.getPageN(i).getAsArray(PdfName.ANNOTS);
                        if (array == null)
                            continue;
                        for (int j = 0; j < array.size(); j++) {
                            // Adds the indirect reference, so the form's field entries point at
                            // the page's own annotation objects.
                            formFields.add(array.getAsIndirectObject(j));
                        }
                    }
                }
            }
            stamper = new PdfStamper(reader, outputStream);
            fields = stamper.getAcroFields();
            // Appearances are generated only on the annotation path, so the annotations taken in
            // as fields display the values written into them.
            if (flattenForm)
                fields.setGenerateAppearances(true);

            if (hasFields()) {

                // A substitution font lets fields display characters their own fonts lack; it is
                // added only when unicode output is requested.
                if (createFont)
                fields.addSubstitutionFont(createFont());

				return true;
			} else {
				showError(source);
			}
		} catch (FileNotFoundException e) {
			ShareHelper.showShortToast(activity, R.string.com_FileNotFound_2);
		} catch (Exception e) {
			ShareHelper.reportActivityException(e, activity);
		}
		return false;
	}

	/**
	 * Rejects an unset source with a toast and otherwise leaves the decision to checkWritable.
	 */
	public static boolean prepareOutput(Context activity, FileUtils.StorageFile source) {

		if (source.isEmpty()) {

			ShareHelper.showLongToast(activity, R.string.pdf_notDefined);
			return false;
		}

		return source.checkWritable(activity, true);
	}

	private boolean selectTarget(FileUtils.StorageFile source) {

		if (prepareOutput(activity, source)) {
			sourceFile = source;
			return true;
		}
		return false;
	}

	/**
	 * For forms whose fields were not recognized: writes each field's own name as its value, saves
	 * the buffered output with a NotRecognized_ prefix to the export location when no destination
	 * is set yet, and then offers to share the file. Does nothing without an open stamper.
	 */
	public void showSaveDialog() {

		if (stamper == null)
			return;


		normalizeFields();

		if (destFile == null) {

			if (!saveTo(FileUtils.getExportXlsFile(activity), "NotRecognized_".concat(sourceFile
					.getFileName(activity)))) {
				releaseStreams();
				return;
			}
		}

		// Closes the stamper and the file, which completes the PDF before it is shared.
		releaseStreams();

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                new AlertDialog.Builder(activity).setTitle(R.string.pdf_notRecognized_title)
						.setMessage(StringUtils.joinLinesResources(activity, R.string.pdf_notRecognized_send, R.string.please_email_this_filled_file_description))
						.setCancelable(false).setPositiveButton(
                        android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                try {
                                    ShareHelper.shareFile (activity, R.string.pdf_notRecognized_title,
                                    activity.getString(R.string.pdf_notRecognized_title)
                                            .concat(" (").concat(ShareHelper.getAppVersion(activity)).concat(")"),
                                            activity.getString(R.string.pdf_notRecognized_send),
                                            getOutputUri(), "support@forms.example");
                                } catch (Exception e) {
                                    ShareHelper.reportActivityException(e, activity);
                                }
                            }
                        }).setNegativeButton(android.R.string.no, null).show();
            }
        });
	}

	/**
	 * The stamper closes first so it can flush into its stream before the reader and the streams
	 * are closed; each member is set to null after closing, so repeated calls do nothing more.
	 */
	public void releaseStreams() {
		try {

			closeStamper();
			if (reader != null) {
				reader.close();
				reader = null;
			}

			if (fileStream != null) {
				FileUtils.closeQuietly(fileStream);
				fileStream = null;
				destFile.scanAndClearTemp(activity);
			}

			if (buffer != null) {
				FileUtils.closeQuietly(buffer);
				buffer = null;
			}
		} catch (Exception e) {
			ShareHelper.reportActivityException(e, activity);
		}


	}

	public boolean hasField(Object id) {
		return fields.getFields().containsKey(id);
	}

	/**
	 * For checkbox-like fields, true picks an "on" appearance state: the only state, or otherwise
	 * whichever of the first two is not "Off", so {Off, Yes} and {Yes, Off} both give Yes. False
	 * clears the value, and the method returns false only when the field has no states.
	 */
	public boolean setFieldValue (String id, boolean value) throws DocumentException, IOException {

		if (value) {
			String[] values = getAppearanceStates(id);

			if (values == null || values.length <= 0)
				return false;

			if (values.length == 1)
				fields.setField(id,values[0]);
			else {
				String result;
				if (StringUtils.equalsNullSafe(values[0], "Off")) {
					result = values[1];
				} else {
					result = values[0];
				}
				fields.setField(id,result);
			}

			return true;
		} else {
			fields.setField(id, "");
			return true;
		}
	}

	public String[] getAppearanceStates(String id) {
		return fields.getAppearanceStates(id);
	}

	public Uri getOutputUri() {
		return destFile.getOutputUri();
	}

    public boolean hasFields() {
        return fields.getFields().size() > 0;
    }

    public boolean fillFromFile(FileUtils.StorageFile source, boolean unicode) {
		if (selectTarget(source)) {
			buffer = new ByteArrayOutputStream();
			return fillAndStamp(source, unicode, buffer);
		}
		return false;

	}

	public boolean fillToOutput(FileUtils.StorageFile source, boolean unicode,
			FileUtils.StorageFile target, String baseName) {

		try {
			if (selectTarget(source)) {
				destFile = target;
				OutputStream stream = target.openOutputStream(activity,
						getFileName(baseName));
				fileStream = stream;
				if (stream != null) {

					return fillAndStamp(source, unicode, stream);
				}
			}
		} catch (Exception e) {
			ShareHelper.reportActivityException(e, activity);
		}
		return false;
	}

	/**
	 * Goes through every field and prints its name to standard output; checkbox and combo fields
	 * are only read, and other types are left as they are. Errors are reported, not thrown.
	 */
	public void normalizeFields() {

		try {
			Set<String> keys = fields.getFields().keySet();
			for (String field : keys) {
				System.out.println(field);
				int fieldType = fields.getFieldType(field);

				switch (fieldType) {
				case AcroFields.FIELD_TYPE_CHECKBOX:
				case AcroFields.FIELD_TYPE_COMBO:
					fields.getField(field);
					break;
				case AcroFields.FIELD_TYPE_TEXT:
					// text fields show their own names
					fields.setField(field, field);
					break;
				}
			}
		} catch (Exception e) {
			ShareHelper.reportActivityException(e, activity);
		}
	}

    /**
     * Closes the stamper so the buffer holds the complete PDF, then copies it into a new file
     * under destination and returns false if no stream opens. The buffer is closed and cleared in
     * every case, so this works once per fill, while fileStream stays open for releaseStreams to
     * close.
     */
    public boolean saveTo(FileUtils.StorageFile destination, String fileName) {

		try {

			String targetName = getFileName(fileName);
			closeStamper();

			destFile = destination;
			fileStream = destination.openOutputStream(activity, targetName);
			if (fileStream == null)
				return false;

			buffer.writeTo(fileStream);
			return true;

		} catch (FileNotFoundException e) {
			ShareHelper.reportActivityException(e, activity);
		} catch (IOException e) {
			ShareHelper.reportActivityException(e, activity);
		} finally {
			FileUtils.closeQuietly(buffer);
			buffer = null;
		}

		return false;
	}

	/**
	 * Skips an empty id; a non-null textSize sets the field's font size before the value is
	 * written, and 42 is stored as "42".
	 */
	public void setIntField(String id, int numericValue, Float textSize) throws DocumentException,
			IOException {

			if (StringUtils.isEmpty(id))

				return;

			if (textSize != null)
				fields.setFieldProperty(id, "textsize", textSize, null);

			fields.setField(id, String.valueOf(numericValue));
	}

	/**
	 * Does nothing when the value or the id is empty, so this method never clears an existing
	 * field value.
	 */
	public void setTextField(String id, String textValue, Float textSize)
			throws DocumentException, IOException {

		if (StringUtils.isEmpty(textValue))
			return;

		if (StringUtils.isEmpty(id))
			return;

		if (textSize != null)
            fields.setFieldProperty(id, "textsize", textSize, null);

		fields.setField(id, textValue);
	}

	/**
	 * Needs an open stamper; the setting takes effect when the stamper closes.
	 */
	public void setFlattening(boolean value) {
		stamper.setFormFlattening(value);
	}
}

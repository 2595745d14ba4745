/*
 * Android file helpers that build pick, open and folder intents, resolve where files go from
 * stored preferences, copy streams and files, write Cursor rows into an xlsx workbook, and share
 * the result through a notification. An export runs exportCursor, getExportXlsFile, the permission
 * check, writeExcelFile, writeCursorToSheet and then StorageFile.createXlsxUri, which calls
 * openOutputStream and createFile. The resulting Uri then passes through shareXlsx,
 * shareFileByExtension, shareUri and postShareNotification. StorageFile holds either a tree or
 * document URI or a plain path. openOutputStream records outputUri and tempFile, which
 * getOutputUri and scanAndClearTemp read later on the same object. Most failures are reported
 * through ShareHelper and returned as null or false.
 */
package com.service.common.file;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import app.data.CellVisitor;
import app.data.ColumnSet;
import app.data.XlsxWorkbook;
import app.share.ShareHelper;
import app.share.StringUtils;

import com.service.common.AppUtils;
import com.service.common.BaseApplication;
import com.service.common.CursorColumnTypes;
import com.service.common.DateUtil;
import com.service.common.DrawableRes;
import com.service.common.FileListActivity;
import com.service.common.ResourceIds;
import com.service.common.actionbar.CursorListAdapter;
import com.service.common.notification.NotificationHelper;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Utility methods using file system and URI
 */
@SuppressWarnings("SameParameterValue")
public class FileUtils {

	/**
	 * Both joins go through StringUtils.joinNonEmpty with "_" as the separator: first the two
	 * parts are joined, then the prefix is put in front of that result.
	 */
	public static String joinName( String prefix, String first, String second ) {
		return joinNames( prefix, StringUtils.joinNonEmpty( first, "_", second ));
	}

	/**
	 * The MIME type is looked up from the "pdf" extension inside shareFileByExtension, so the
	 * caller passes no type.
	 */
	public static void sharePdf( ShareType shareType, Uri uri, Activity activity, String title,
			String contentText, String creatorText, int resultId, int imageId, Bitmap bitmap, String channelId,
			String... emailTo ) {
		shareFileByExtension( shareType, uri, activity, title, contentText, creatorText,
			resultId, imageId, bitmap, "pdf", channelId, emailTo );
	}

	/**
	 * creatorText is passed into shareXlsx's contentText slot, with an empty channel id and no
	 * recipients. The MIME type therefore comes from "xlsx", not "xls".
	 */
	public static void shareXls( ShareType shareType, Uri uri, Activity activity, String title,
			String creatorText, int resultId, int imageId, Bitmap bitmap ) {
		shareXlsx( shareType, uri, activity, title, creatorText, resultId, imageId, bitmap, "" );
	}

	/**
	 * The application context must be a BaseApplication, otherwise the cast throws
	 * ClassCastException. The app key it returns names the app's subfolder in every default
	 * location.
	 */
	private static String getAppFolderName( Context context ) {
		return ((BaseApplication)context.getApplicationContext()).getAppKey();
	}

	/**
	 * Same as shareXls, but with no large icon in the notification.
	 */
	public static void shareFile( ShareType shareType, Uri uri, Activity activity, String title,
			String creatorText, int resultId, int imageId ) {
		shareXls( shareType, uri, activity, title, creatorText, resultId, imageId, null );
	}

	/**
	 * Gets the preferred local file or folder to write files to from a share
	 * or a pick operation. It never returns null.
	 * @param context used to get the default shared preferences and create folder objects
	 * @return the preferred local file or folder as a destination to write files to
	 */
	public static StorageFile getDefaultStorageFile(Context context) {
		// DIRECTORY_DOCUMENTS needs KitKat, so older devices fall back to Downloads. getAppFolder
		// with an empty path also creates the app folder, and the chosen name becomes defaultDir,
		// which getRelativePath uses as its fallback.
		String defaultDir = ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
				? Environment.DIRECTORY_DOCUMENTS
				: Environment.DIRECTORY_DOWNLOADS;
		return new StorageFile( getAppFolder(context, "" ), defaultDir );
	}

	public static void shareXlsx( ShareType shareType, Uri uri, Activity activity, String title,
			String contentText, int resultId, int imageId, Bitmap bitmap, String channelId,
			String... emailTo ) {
		shareXlsxSimple( shareType, uri, activity, title, contentText, resultId, imageId,
				bitmap, "xlsx", channelId, emailTo );
	}

	/**
	 * Reads the stored destination, which is a persisted URI on Android 11 and later or a folder
	 * path before that. When nothing usable is stored, it falls back to the app's documents
	 * folder.
	 */
	public static StorageFile getStorageFile( Context context, String uriKey, String folderKey) {
		StorageFile storageFile = StorageFile.fromPreferences(
				context, PreferenceManager.getDefaultSharedPreferences( context ), uriKey, folderKey);
		if ( storageFile.isEmpty() ) {
			String filePath = getAppFolder(context, null).getAbsolutePath();
			if ( !isAndroid11OrLater() )
				makeDirectoriesForPath( filePath );
			// The object was empty, so treeUri is null and setting filePath turns it into a
			// path-based destination.
			storageFile.filePath = filePath;
		}
		return storageFile;
	}

	/**
	 * An empty creatorText means shareUri adds no EXTRA_TEXT to the send intent.
	 */
	public static void shareXlsxSimple( ShareType shareType, Uri uri, Activity activity, String title, String contentText,
			int resultId, int imageId, Bitmap bitmap, String extension, String channelId, String... emailTo ) {
		shareFileByExtension( shareType, uri, activity, title, contentText, "",
				resultId, imageId, bitmap, extension, channelId, emailTo );
	}

	/**
	 * Goes through sharePdf, so the shared MIME type is PDF no matter what the Uri points to.
	 */
	public static void shareFileSimple( ShareType shareType, Uri uri, Activity activity, String title,
			String contentText, int resultId, int imageId, Bitmap bitmap, String channelId,
			String... emailTo ) {
		sharePdf( shareType, uri, activity, title, contentText, "",
				resultId, imageId, bitmap, channelId, emailTo );
	}

	/**
	 * MimeTypeMap returns null for an unknown extension, and the intents then carry a null type.
	 */
	public static void shareFileByExtension( ShareType shareType, Uri uri, Activity activity, String title,
			String contentText, String creatorText, int resultId, int imageId, Bitmap bitmap, String extension,
			String channelId, String... emailTo ) {
		shareUri( shareType, uri, activity, title, contentText, creatorText, resultId,
				MimeTypeMap.getSingleton().getMimeTypeFromExtension( extension ), imageId, bitmap,
				channelId, emailTo );
	}

	/**
	 * Both intents are created empty here and filled in by postShareNotification. An activity is
	 * started only if the notification was posted. Export starts the VIEW intent. Share and Send
	 * both start the plain ACTION_SEND intent, with creatorText as EXTRA_TEXT when it is not
	 * empty.
	 */
	public static void shareUri( ShareType shareType, Uri uri, Activity activity, String title,
			String contentText, String creatorText, int resultId, String mimeType, int imageId, Bitmap bitmap,
			String channelId, String... emailTo ) {
		// Any failure, including no activity able to handle the intent, is passed to ShareHelper
		// rather than thrown.
		try {
			Intent openIntent = new Intent();
			Intent sendIntent = new Intent();
			if ( postShareNotification( openIntent, sendIntent, uri, activity, title, contentText,
					resultId, imageId, bitmap, mimeType, channelId, emailTo )) {
				if ( shareType == ShareType.Export ) {
					activity.startActivity( openIntent );
				} else {
					if ( !StringUtils.isEmpty( creatorText ))
						sendIntent.putExtra( Intent.EXTRA_TEXT, creatorText );
					activity.startActivity( sendIntent );
				}
			}
		} catch ( Exception e ) {
			ShareHelper.reportActivityException( e, activity );
		}
	}

	// Fills the open and send intents and shows a notification offering both
	private static boolean postShareNotification( Intent openIntent, Intent sendIntent, Uri uri,
			Activity activity, String title, String contentText, int resultId, int imageId, Bitmap bitmap,
			String mimeType, String channelId, String... emailTo ) {
		// A null Uri, for example from a failed export, posts nothing and makes shareUri start
		// nothing.
		if ( uri == null )
			return false;
		try {
			openIntent.setAction( Intent.ACTION_VIEW );
			openIntent.setFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
			openIntent.setDataAndType( uri, mimeType );
			// The open PendingIntent uses -resultId and the send one uses resultId, so the two
			// stay separate. For example, resultId 5 gives request codes -5 and 5.
			// FLAG_UPDATE_CURRENT replaces the extras of an earlier PendingIntent that has the
			// same code.
			PendingIntent openPendingIntent = PendingIntent.getActivity( activity, -resultId, openIntent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );

			sendIntent.setAction( Intent.ACTION_SEND );
			sendIntent.setType( mimeType );
			sendIntent.putExtra( Intent.EXTRA_STREAM, uri );
			sendIntent.putExtra( Intent.EXTRA_SUBJECT, title );
			sendIntent.putExtra( Intent.EXTRA_TITLE, title );
			// emailTo is an empty array when no recipients are passed. The list is attached only
			// when its first entry is non-empty.
			if ( emailTo.length > 0 && !StringUtils.isEmpty( emailTo[ 0 ] ))
				sendIntent.putExtra( Intent.EXTRA_EMAIL, emailTo );
			// The notification's share action launches a chooser that wraps the send intent, using
			// the title as the chooser title.
			PendingIntent sendPendingIntent = PendingIntent.getActivity( activity, resultId,
					Intent.createChooser( sendIntent, title ), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE );

			NotificationHelper.NotificationAction sendAction = new NotificationHelper.NotificationAction( DrawableRes.share,
					activity.getString( ResourceIds.share ), sendPendingIntent );
			// A low-priority channel from createNotificationChannel is handed to the builder, and
			// the caller's channelId is also set on it.
			NotificationHelper.NotificationBuilder builder = new NotificationHelper.NotificationBuilder( activity,
					createNotificationChannel( activity ))
					.setContentTitle( title )
					.setContentText( contentText )
					.setBigText( contentText )
					.setSmallIcon( imageId )
					.setColor( AppUtils.getPrimaryColor( activity ))
					.setContentIntent( openPendingIntent )
					.addAction( sendAction )
					.setCategory( "service" )
					.setChannelId( channelId )
					.setWhen( System.currentTimeMillis() );
			if ( bitmap != null )
				builder.setLargeIcon( bitmap );
			((NotificationManager) activity.getSystemService( Context.NOTIFICATION_SERVICE ))
					.notify( resultId, builder.build() );
			return true;
		} catch ( Exception e ) {
			ShareHelper.reportActivityException( e, activity );
			return false;
		}
	}

	/**
	 * Uses the fixed preference keys for the export URI and folder, with the writability check and
	 * Download-folder fallback of getOrCreateStorageFile.
	 */
	public static StorageFile getExportXlsFile(Context context) {
		return getOrCreateStorageFile(
				context, "prefExportXlsUri", "prefExportXlsFolder" );
	}

	/**
	 * title is a string resource id. The share label and that string are passed to
	 * ShareHelper.shareFiles with the list of Uris.
	 */
	public static void sendFiles( Activity activity, ArrayList< Uri > uris, int title ) {
		try {
			ShareHelper.shareFiles( activity, activity.getString( ResourceIds.share ),
					activity.getString( title ), null, null, uris );
		} catch ( Exception e ) {
			ShareHelper.reportActivityException( e, activity );
		}
	}

	/**
	 * From Lollipop on, only the persisted URI is read, and getPersistedUri gives null unless a
	 * persisted permission still matches it. Before Lollipop the stored folder path is read.
	 */
	public static StorageFile getOrCreateStorageFile(Context context, String uriKey, String folderKey) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences( context );
		StorageFile storageFile = StorageFile.fromPreferencesIfLollipop(context, sharedPreferences, uriKey, folderKey);
		boolean gotInfo = !storageFile.isEmpty();

		if ( gotInfo ) {
			Uri outputUri = storageFile.getUri();
			if ( outputUri != null ) {
				// A stored tree URI is kept only if DocumentFile reports it writable. Otherwise
				// the object is dropped and the export path below is used.
				DocumentFile outputFile = DocumentFile.fromTreeUri(context, outputUri);
				if ( outputFile == null || !outputFile.canWrite() ) {
					// Replacing the object clears treeUri, so the filePath set below produces a
					// purely path-based destination.
					storageFile = new StorageFile("");
					gotInfo = false;
				}
			}
		}

		if ( !gotInfo ) {
			// The fallback is the app-key folder inside the public download directory. Only before
			// Android 11 are the folders created here.
			String filePath = getAppExportFile(context).getAbsolutePath();
			if ( !isAndroid11OrLater() )
				makeDirectoriesForPath( filePath );
			storageFile.filePath = filePath;
		}
		return storageFile;
	}

	/**
	 * The first attempt is allowed one retry after freeing a slot.
	 */
	public static boolean takePersistableUri(Context context, Uri uri, int permissionFlags) {
		return takePersistableUriWithRetry(context, uri, permissionFlags, true);
	}

	/**
	 * Each listed character is removed, including '.', so "Report 1.0: May" becomes "Report 10
	 * May". createXlsxUri appends ".xlsx" after this step, so the extension survives.
	 */
	public static String removeIllegalChars(String fileName) {
		String [] illegalChars = new String[] {
			"|", "\\", "?", "*", "<", "\"", "/", ":", ">", ";", ",", ".", "=", "+"
		};
		for ( String s : illegalChars )
			fileName = fileName.replace( s, "" );

		return fileName;
	}

	/**
	 * Below KitKat nothing is persisted, and true is returned.
	 */
	private static boolean takePersistableUriWithRetry( Context context, Uri uri,
			int permissionFlags, boolean tryOnceMore ) {
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
			try {
				context.getContentResolver().takePersistableUriPermission( uri, permissionFlags );

			} catch ( SecurityException e ) {
				// The retry happens only on the first call. It requires at least 512 persisted
				// grants and that releasing the first listed grant succeeds. The recursive call
				// passes false, so at most one retry occurs, and its result is returned directly.
				if ( tryOnceMore ) {
					List< UriPermission > list = context.getContentResolver().getPersistedUriPermissions();
					int size = list.size();
					// When the number of persisted permissions reaches 512, release the oldest one
					if ( size >= 512 && releasePermission( context, list
							.get( 0 ).getUri(), permissionFlags ) )
						return takePersistableUriWithRetry( context, uri, permissionFlags, false );
				}
				// When no retry applies, the SecurityException is shown and false is returned.
				ShareHelper.showExceptionDialog( e, context );
				return false;

			} catch ( Exception e ) {
				ShareHelper.showExceptionDialog( e, context );
				return false;
			}
		return true;
	}

	/**
	 * The MIME type is always the xlsx type, whatever the Uri holds, and the user picks the viewer
	 * from a chooser. A null Uri only shows a toast.
	 */
	public static void openFile( Uri uri, Activity activity, String title ) {
		try {
			if ( uri != null ) {
				Intent openIntent = new Intent( Intent.ACTION_VIEW );
				// To open .xlsx files, we need the correct MIME type
				String extension = "xlsx";
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				openIntent.setDataAndType( uri, mime.getMimeTypeFromExtension( extension ) );
				openIntent.setFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
				activity.startActivity( Intent.createChooser( openIntent, title ) );
			} else {
				ShareHelper.showShortToast( activity, ResourceIds.noFileToOpen );
			}
		} catch ( Exception e ) {
			ShareHelper.reportActivityException( e, activity );
		}
	}

	public static boolean takeReadPermission(Context context, Uri treeUri) {
		return takePersistableUri( context, treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION );
	}

	/**
	 * A null file is skipped. No scan-completed callback is registered.
	 */
	private static void scanMediaFile( Activity activity, File file, String mimeType ) {
		if ( file != null ) {
			try {
				MediaScannerConnection.scanFile( activity, new String[] { file.toString() },
						new String[] { mimeType }, null );
			} catch ( Exception e ) {
				ShareHelper.reportActivityException( e, activity );
			}
		}
	}

	/**
	 * A title row is placed at currentRow + 2. Each column is given width × 8, so width 12 becomes
	 * 96, and width 0 hides the column. Each cursor row then becomes either a merged group row or
	 * typed cells. An optional visitor can claim cells, and it adds a footer row. Three rows are
	 * left empty after the table.
	 */
	public static void writeCursorToSheet(Context context,
			XlsxWorkbook.Sheet sheet, Cursor cursor, ColumnSet columnSet, CellVisitor cellVisitor ) {
		// A title row is only written when a column has a name
		boolean hasDesc = false;
		XlsxWorkbook.Sheet.Row titleRow = null;
		XlsxWorkbook.CellFormat titleStyle = null;
		for ( ColumnSet.Column column : columnSet.columns ) {
			if ( !StringUtils.isEmpty( column.name )) {
				hasDesc = true;
				break;
			}
		}

		if ( hasDesc ) {
			titleRow = sheet.createRow( sheet.currentRow + 2 );
			titleRow.setHeight( 5f );
			titleStyle = sheet.defaultFormat();
		}

		// The result of moveToFirst is not used. The later isFirst checks are what skip the data
		// and footer for an empty cursor, while columns and the title row are still created.
		cursor.moveToFirst();
		int j = 0;
		for ( ColumnSet.Column column : columnSet.columns ) {
			XlsxWorkbook.Sheet.Column sheetColumn = sheet.createColumn( j, column.width * 8f );
			if ( column.width == 0f )
				sheetColumn.hidden = 1;

			XlsxWorkbook.Sheet.Cell titleCell = null;
			if ( titleRow != null ) {
				titleCell = titleRow.setString(j, column.name);
				titleCell.setStyle( titleStyle );
			}

			// onColumn runs only when the cursor has rows. titleCell and titleRow are null when no
			// column has a name.
			if ( cellVisitor != null && cursor.isFirst() )
				cellVisitor.onColumn( sheet, cursor, column.index, titleCell, titleRow );
			j++;
		}
		// Without a title row, data starts at currentRow + 2, the spot the title row would have
		// used.
		int rowNumber = ( titleRow != null ) ? sheet.currentRow + 1 : sheet.currentRow + 2;

		if ( cursor.isFirst() ) {
			int idIndex = cursor.getColumnIndex( "_id" );
			int groupIndex = cursor.getColumnIndex( "GroupDesc" );
			// Group rows need an _id column and a GroupDesc column that is not the first column
			// (index greater than 0).
			boolean hasGroupRows = idIndex >= 0 && groupIndex > 0;

			XlsxWorkbook.CellFormat groupRowStyle = null;
			if ( hasGroupRows ) {
				groupRowStyle = sheet.defaultFormat();
				XlsxWorkbook.CellFont groupRowFont = sheet.workbook.newFontStyle();
				groupRowStyle.font = groupRowFont;
				groupRowFont.bold = true;
				groupRowFont.italic = true;
				groupRowStyle.fill = sheet.solidFill( "#d9e5fa" );
			}

			XlsxWorkbook.Sheet.Cell cell;
			XlsxWorkbook.Sheet.Row row;
			int[] columnTypes = AppUtils.getColumnTypes( cursor );
			do {
				row = sheet.createRow( rowNumber );

				// A row counts as a group header when _id is non-null, CursorListAdapter.isNullId
				// accepts it and GroupDesc is non-null. Its text goes into the first cell behind
				// two spaces, and every other cell gets the same style.
				if ( hasGroupRows && !cursor.isNull( idIndex ) &&
						CursorListAdapter.isNullId( cursor.getLong( idIndex ) ) &&
						!cursor.isNull( groupIndex )) {
					j = 0;
					for ( ColumnSet.Column column : columnSet.columns ) {
						if ( j == 0 ) {
							cell = row.setString(j, "  " + cursor.getString(groupIndex));
							cell.setStyle(groupRowStyle);
							row.setHeight( 3f );
						} else {
							cell = row.createCell( j );
							cell.setStyle( groupRowStyle );
						}
						j++;
					}
					// Merges the row across all columns. With 4 columns, that is columns 0 to 3 of
					// this row.
					sheet.mergeRange( 0, rowNumber, columnSet.columns.size() - 1, rowNumber );
					rowNumber++;

				} else {
					j = 0;
					for ( ColumnSet.Column column : columnSet.columns ) {
						// When the visitor's matchesRow returns true, the visitor has handled this
						// cell and the typed write below is skipped.
						boolean iterate = true;
						if ( cellVisitor != null &&
								cellVisitor.matchesRow( sheet, cursor, column.index, j, row ))
							iterate = false;

						if ( iterate ) {
							String stringValue;
							double numericValue = 0.0d;
							boolean isNumeric = false;
							// A type code of 0 is resolved from the current row on Honeycomb and
							// later, and stored in columnTypes so later rows reuse it. A code that
							// stays 0 matches no case and writes nothing.
							if (columnTypes[column.index] == 0 && AppUtils.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
								columnTypes[column.index] = CursorColumnTypes.getColumnType(
										cursor, cursor.getColumnName(column.index), column.index);
							}

							switch ( columnTypes[column.index] ) {
							case Cursor.FIELD_TYPE_INTEGER:
								// An integer column whose name starts with "Year" passes the rest
								// of its name to DateUtil.DateValue together with the cursor. For
								// example, "YearStart" passes "Start", and the formatted date is
								// written as text.
								if ( cursor.getColumnName( column.index ).startsWith( "Year" )) {
									stringValue = cursor.getColumnName( column.index ).substring( 4 );
									stringValue = new DateUtil.DateValue(cursor, stringValue )
											.getFormattedDate( context );
									row.setString(j, stringValue);
								} else
									row.setInt( j, cursor.getInt( column.index ));
								break;

							// Floats are written after the switch through setDouble.
							case Cursor.FIELD_TYPE_FLOAT:
								numericValue = cursor.getDouble( column.index );
								isNumeric = true;
								break;

							case Cursor.FIELD_TYPE_STRING:
								stringValue = cursor.getString( column.index );
								row.setString(j, stringValue);
								break;

							case 8:
								// Long values; those of "data" columns are written as dates
								if ( cursor.getColumnName( column.index ).toLowerCase().startsWith( "data" )) {
									stringValue = new DateUtil.DateValue(cursor.getLong( column.index )).getFormattedDate( context );
									row.setString(j, stringValue);
								} else {
									// The prefix check lowercases the column name, so "DataEnd"
									// and "dataEnd" are both written as dates. Other long values
									// are written as doubles.
									numericValue = cursor.getLong( column.index );
									isNumeric = true;
								}
								break;
							}

							if ( isNumeric )
								row.setDouble(j, numericValue);
						}

						j++;
						// After every cell the next position is taken as sheet.currentRow + 1, so
						// the following record goes below whatever rows the sheet reports,
						// including rows added by the visitor.
						rowNumber = sheet.currentRow + 1;
					}
				}
			} while ( cursor.moveToNext() );

			// By now moveToNext has returned false, so the cursor is past its last row. onRowEnd
			// fills a footer row once per column.
			if ( cellVisitor != null ) {
				row = sheet.createRow( rowNumber );
				j = 0;
				for ( ColumnSet.Column column : columnSet.columns ) {
					cellVisitor.onRowEnd( sheet, cursor, column.index, j, row );
					j++;
				}
				rowNumber = sheet.currentRow;
			}
			// Create a row gap after the table
			rowNumber += 3;
			sheet.createRow( rowNumber );
		}
	}

	/**
	 * Scans with the PDF MIME type so the media scanner indexes the file.
	 */
	public static void scanPdfFile( Activity activity, File file ) {
		scanMediaFile( activity, file, "application/pdf" );
	}

	/**
	 * The authority is the package name plus ".provider" and has to match the app's FileProvider.
	 * FileProvider throws IllegalArgumentException for a file outside its configured paths. A null
	 * file gives null.
	 */
	public static Uri getFileUri( Context context, File file ) {
		Uri uri = null;
		if ( file != null ) {
			String authority = context.getApplicationInfo().packageName + ".provider";
			uri = FileProvider.getUriForFile(context, authority, file);
		}
		return uri;
	}

	/**
	 * Catches Throwable, so even Errors thrown by close are dropped.
	 */
	public static void closeQuietly(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (Throwable t) {
			// do nothing
		}
	}

	/**
	 * fileName is used both as the asset path and as the name of the created output file. Both
	 * streams are closed whether or not the copy succeeded.
	 */
	public static boolean copyAssetToFile( Context context, StorageFile toFile, String fileName ) {
		boolean result = false;
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			inputStream = context.getAssets().open( fileName );
			// openOutputStream may return null. copyStream then reports false and nothing is
			// written.
			outputStream = toFile.openOutputStream( context, fileName );
			result = copyStream( inputStream, outputStream );

		} catch (IOException e) {
			ShareHelper.showExceptionDialog( e, context );

		} finally {
			closeQuietly(inputStream);
			closeQuietly(outputStream);
		}
		return result;
	}

	/**
	 * The third argument is used as a file extension, not a MIME type. createFile passes
	 * getLowerExtension(fileName), for example "xlsx".
	 */
	public static ContentValues createMediaValues( Context context, String fileName, String mimeType ) {
		return buildMediaValues( context, fileName, fileName, mimeType );
	}

	/**
	 * The mimeType parameter is treated as an extension and converted with MimeTypeMap, so "xlsx"
	 * stores the spreadsheet MIME type. An empty value leaves MIME_TYPE unset.
	 */
	public static ContentValues buildMediaValues( Context context, String displayName,
			String title, String mimeType ) {
		ContentValues values = new ContentValues();
		values.put( MediaStore.MediaColumns.DISPLAY_NAME, displayName );
		if ( !StringUtils.isEmpty( mimeType ) ) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			values.put( MediaStore.MediaColumns.MIME_TYPE, mime.getMimeTypeFromExtension( mimeType ));
		}
		values.put( MediaStore.MediaColumns.TITLE, title );
		// Timestamp to seconds for DATE_ADDED and DATE_MODIFIED
		long timeNow = System.currentTimeMillis() / 1000L;
		values.put( MediaStore.MediaColumns.DATE_ADDED, timeNow );
		values.put( MediaStore.MediaColumns.DATE_MODIFIED, timeNow );
		// OWNER_PACKAGE_NAME exists only from Q on, so it is skipped earlier.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
			values.put( MediaStore.MediaColumns.OWNER_PACKAGE_NAME, context.getPackageName() );
		return values;
	}

	/**
	 * Takes everything after the last dot, lowercased: "Report.XLSX" gives "xlsx". A null path or
	 * a path without a dot gives "".
	 */
	public static String getLowerExtension( String path ) {
		if ( path == null )
			return "";
		int i = path.lastIndexOf( '.' );
		if ( i >= 0 )
			return path.substring( i + 1 ).toLowerCase();
		 else
		 	return "";
	}

	/**
	 * Gives null for a null Uri or a document without a name. Any exception is shown in a dialog,
	 * and null is returned.
	 */
	public static String getDisplayName(Context context, Uri uri) {
		String result = null;
		try {
			if ( uri != null ) {
				DocumentFile inputFile = DocumentFile.fromSingleUri(context, uri);
				if ( inputFile != null )
					result = inputFile.getName();
			}
		} catch ( Exception e ) {
			ShareHelper.showExceptionDialog( e, context );
		}
		return result;
	}

	/**
	 * Cuts at the last dot, so "a.b.xlsx" gives "a.b". A path without a dot is returned unchanged,
	 * and a null path throws NullPointerException.
	 */
	public static String removeExtension(String filePath) {
		int index = filePath.lastIndexOf( '.' );
		if ( index >= 0 )
			filePath = filePath.substring( 0, index );
		return filePath;
	}

	/**
	 * Only the first row is read. DATA is returned when it is non-null; otherwise RELATIVE_PATH is
	 * returned. The early return still closes the cursor in finally. With no row, or on an
	 * exception, the result is null.
	 */
	@SuppressWarnings("deprecation")
	public static String getDataPath( Context context, Uri uri ) {
		String path = null;
		Cursor cursor = null;
		try {
			if ( uri != null ) {
				String[] column = {
					MediaStore.MediaColumns.DATA,
					MediaStore.MediaColumns.RELATIVE_PATH,
					MediaStore.MediaColumns._ID,
				};
				ContentResolver resolver = context.getContentResolver();
				cursor = resolver.query( uri, column, null, null, null );
				if ( cursor != null && cursor.moveToFirst() ) {
					if ( !cursor.isNull( 0 ))
						path = cursor.getString( 0 );
					else
						return cursor.getString( 1 );
				}
			}
		} catch ( Exception e ) {
			ShareHelper.showExceptionDialog( e, context );

		} finally {
			if ( cursor != null )
				cursor.close();
		}

		return path;
	}

	/**
	 * An existing regular file gives its parent folder. A directory, or a path that does not
	 * exist, gives its own absolute path. Null or empty gives null.
	 */
	public static String getParentPath(String path) {
		if ( !StringUtils.isEmpty( path )) {
			File f = new File( path );
			if ( f.isFile() )
				return f.getParent();
			else
				return f.getAbsolutePath();
		} else
		 	return null;
	}

	public static Intent getContentIntent( Context context, int... docTypes) {
		Intent intent = null;
		PreferenceManager.getDefaultSharedPreferences(context);
		if ( isKitKatOrLater() ) {
			// Use the GET_CONTENT storage access framework
			intent = new Intent( Intent.ACTION_GET_CONTENT );

			if ( docTypes.length == 1 ) {
				intent.setType(
						getMimeTypeForFilter( docTypes[ 0 ] ));
			} else if ( docTypes.length > 1 ) {
				intent.setType("*/*");
				String[] mimetypes = new String[ docTypes.length ];
				int j = 0;
				for ( int docType : docTypes ) {
					mimetypes[ j ] = getMimeTypeForFilter( docType );
					j++;
				}
				intent.putExtra( Intent.EXTRA_MIME_TYPES, mimetypes );
			}
			intent.addCategory(Intent.CATEGORY_OPENABLE);

		} else {
			// Use the app's own file picker
			intent = new Intent( context, FileListActivity.class );
			// The flags are summed rather than OR'd, so 8 and 64 give 72. A repeated flag adds
			// twice: 8 and 8 give 16.
			int flags = 0;
			for ( int docType : docTypes )
				flags += docType;
			intent.putExtra( "FilterTypeFile", flags );
		}
		return intent;
	}

	/**
	 * 64 maps to the xlsx spreadsheet MIME type in getMimeTypeForFilter.
	 */
	public static Intent getDefaultContentIntent( Context context ) {
		return getContentIntent( context, 64 );
	}

	/**
	 * ACTION_OPEN_DOCUMENT is used only under scoped storage and with a non-null uriKey, and
	 * requests read, persistable and prefix grants. The prompt is set from M on, and the initial
	 * location from O on, using the stored URI string. Otherwise the app's FileListActivity opens
	 * at the stored folder.
	 */
	public static Intent getOpenDocumentIntent(Context context, String uriKey, String folderKey,
			String promptId, int... docTypes) {
		Intent intent = null;
		SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(context);
		if ( usesScopedStorage() && uriKey != null ) {
			intent = new Intent( Intent.ACTION_OPEN_DOCUMENT );

			if ( docTypes.length == 1 ) {
				intent.setType(
						getMimeTypeForFilter( docTypes[ 0 ] ));
			} else if ( docTypes.length > 1 ) {
				intent.setType("*/*");
				String[] mimetypes = new String[ docTypes.length ];
				int j = 0;
				for ( int docType : docTypes ) {
					mimetypes[ j ] = getMimeTypeForFilter( docType );
					j++;
				}
				intent.putExtra( Intent.EXTRA_MIME_TYPES, mimetypes );
			}
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION
					| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
					| Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
			);
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
					!StringUtils.isEmpty( promptId )) {
				intent.putExtra( DocumentsContract.EXTRA_PROMPT, promptId );
			}
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
				intent.putExtra( DocumentsContract.EXTRA_INITIAL_URI,
						Uri.parse( sh.getString( uriKey, "" )));

		} else {
			intent = new Intent( context, FileListActivity.class );
			int flags = 0;
			for ( int docType : docTypes )
				flags += docType;
			intent.putExtra( "DefaultFolder", sh.getString( folderKey, "" ));
			intent.putExtra( "FilterTypeFile", flags );
		}
		return intent;
	}

	/**
	 * Same as getOpenDocumentIntent, with no picker prompt.
	 */
	public static Intent getOpenIntent(Context context, String uriKey, String folderKey,
			int... docTypes) {
		return getOpenDocumentIntent( context, uriKey, folderKey, null, docTypes );
	}

	/**
	 * Returns true only for an existing document that is a directory or readable. With showError,
	 * a missing or unreadable document shows its message and display path in a long toast; a null
	 * document shows fileNotFound.
	 */
	private static boolean checkDocumentAccess( DocumentFile classFile,
			Context context, boolean showError ) {
		if ( classFile == null) {
			if ( showError )
				ShareHelper.showLongToast( context, ResourceIds.fileNotFound );
		} else {
			int errorId;
			if ( !classFile.exists() ) {
				if ( showError )
					errorId = ResourceIds.fileNotFound;
				else
					return false;
			} else if ( classFile.isDirectory() || classFile.canRead() ) {
				return true;
			} else {
				if ( showError )
					errorId = ResourceIds.cannotReadFile;
				else
					return false;
			}

			String message = StringUtils.joinLines(
					context.getString(errorId), getDisplayPath(context, classFile.getUri()));
			ShareHelper.showLongToast(context, message);
		}
		return false;
	}

	/**
	 * Flag 8 maps to application/pdf.
	 */
	public static Intent getPdfOpenIntent(Context context, String uriKey, String folderKey) {
		return getOpenIntent( context, uriKey, folderKey, 8 );
	}

	/**
	 * An existing file that cannot be read is told apart by whether READ_EXTERNAL_STORAGE is held.
	 * If it is held, the message shows the path; if not, only the no-permission toast is shown. A
	 * null file reports fileNotFound.
	 */
	public static boolean canReadFile(File file, Context context, boolean showError) {
		int errorId;
		if ( file != null ) {
			if ( !file.exists() ) {
				if ( showError )
					errorId = ResourceIds.fileNotFound;
				else
					return false;
			} else if ( file.canRead() ) {
				return true;
			} else if ( AppUtils.hasPermission( context, Manifest.permission.READ_EXTERNAL_STORAGE )) {
				if ( showError )
					errorId = ResourceIds.cannotReadFile;
				else
					return false;
			} else {
				if ( showError )
					ShareHelper.showLongToast( context, ResourceIds.noStoragePermission );
				return false;
			}

			String message = StringUtils.joinLines(
					context.getString(errorId), file.getAbsolutePath());
			ShareHelper.showLongToast( context, message );
		} else if ( showError )
			ShareHelper.showLongToast( context, ResourceIds.fileNotFound );
		return false;
	}

	/**
	 * Tree picking is used only when the caller allows it, uriKey is non-null and the device runs
	 * Lollipop or later, adding the caller's flags to the persistable and prefix grants. The
	 * FileListActivity fallback passes -1 as its filter.
	 */
	private static Intent getDirectoryIntent(Context context, String uriKey, String folderKey,
			String promptId, int permissionFlags, boolean isLollipopOrLater) {
		Intent intent = null;
		SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(context);
		if ( isLollipopOrLater && uriKey != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
			// Subtree picking requires LOLLIPOP
			intent = new Intent( Intent.ACTION_OPEN_DOCUMENT_TREE );
			intent.addFlags( permissionFlags
					| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
					| Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
			);
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
					!StringUtils.isEmpty( promptId )) {
				intent.putExtra( DocumentsContract.EXTRA_PROMPT, promptId );
			}
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
				intent.putExtra( DocumentsContract.EXTRA_INITIAL_URI,
						Uri.parse( sh.getString( uriKey, "" )));

		} else {
			intent = new Intent(context, FileListActivity.class);
			intent.putExtra( "FilterTypeFile", -1 );
			intent.putExtra( "DefaultFolder", sh.getString(folderKey, ""));
		}
		return intent;
	}

	/**
	 * A missing or writable file is judged by whether its parent folder is writable. An existing
	 * file that is not writable fails directly. A path with no parent, such as "out.xlsx", returns
	 * false without a message.
	 */
	public static boolean canWriteFile(File file, Context context, boolean showError) {
		File toFile = file;
		if ( toFile != null ) {
			int messageId;
			if ( !toFile.exists() || toFile.canWrite() ) {
				// Examine the parent folder
				toFile = toFile.getParentFile();
				if ( toFile == null )
					return false;
				if ( toFile.canWrite() )
					return true;
				else if ( showError )
					messageId = ResourceIds.cannotWriteFile;
				else
					return false;
			} else if ( showError )
				messageId = ResourceIds.cannotWriteFile;
			else
				return false;

			String message = StringUtils.joinLines(
					context.getString(messageId), toFile.getAbsolutePath());
			ShareHelper.showLongToast(context, message);
		}
		return false;
	}

	/**
	 * Asks only for read access, and uses the tree picker only under scoped storage.
	 */
	public static Intent getDirectoryPickIntent(Context context, String uriKey, String folderKey,
			String promptId) {
		return getDirectoryIntent(context, uriKey, folderKey,
				promptId, Intent.FLAG_GRANT_READ_URI_PERMISSION, usesScopedStorage());
	}

	/**
	 * The destination must pass canWriteFile. FileOutputStream truncates an existing file.
	 * FileNotFoundException from either side shows the short fileNotFound toast.
	 */
	public static boolean copyUriToFile(Uri fromUri, File toFile, Context context, boolean showError) {
		boolean result = false;
		if ( canWriteFile( toFile, context, showError )) {
			InputStream inputStream = null;
			OutputStream outputStream = null;
			try {
				inputStream = context.getContentResolver().openInputStream(fromUri);
				outputStream = new FileOutputStream( toFile );
				result = copyStream( inputStream, outputStream );

			} catch ( FileNotFoundException e ) {
				ShareHelper.showShortToast( context, ResourceIds.fileNotFound );

			} catch (Exception e) {
				ShareHelper.showExceptionDialog( e, context );

			} finally {
				closeQuietly(inputStream);
				closeQuietly(outputStream);
			}
		}
		return result;
	}

	/**
	 * The source must pass canReadFile. The "wt" mode truncates the target document before the
	 * copy writes to it.
	 */
	public static boolean copyFileToUri( File fromFile, Uri toUri, Context context, boolean showError ) {
		boolean result = false;
		if ( canReadFile( fromFile, context, showError )) {
			InputStream inputStream = null;
			OutputStream outputStream = null;
			try {
				inputStream = new FileInputStream( fromFile );
				outputStream = context.getContentResolver().openOutputStream( toUri, "wt" );
				result = copyStream( inputStream, outputStream );

			} catch ( FileNotFoundException e ) {
				ShareHelper.showShortToast( context, ResourceIds.fileNotFound );

			} catch (Exception e) {
				ShareHelper.showExceptionDialog( e, context );

			} finally {
				closeQuietly(inputStream);
				closeQuietly(outputStream);
			}
		}
		return result;
	}

	/**
	 * Both checks run before anything is opened. The second check is skipped when the first one
	 * fails.
	 */
	public static boolean copyFile(File fromFile, File toFile, Context context, boolean showError) {
		boolean result = false;
		if ( canReadFile( fromFile, context, showError ) &&
				canWriteFile( toFile, context, showError )) {
			FileInputStream inputStream = null;
			FileOutputStream outputStream = null;
			try {
				inputStream = new FileInputStream(fromFile);
				outputStream = new FileOutputStream( toFile );
				result = transferChannel( inputStream, outputStream, context );

			} catch ( FileNotFoundException e ) {
				ShareHelper.showShortToast( context, ResourceIds.fileNotFound );

			} catch (Exception e) {
				ShareHelper.showExceptionDialog( e, context );

			} finally {
				closeQuietly(inputStream);
				closeQuietly(outputStream);
			}
		}
		return result;
	}

	/**
	 * Asks for read and write access, and uses the tree picker from Lollipop on, whether or not
	 * scoped storage applies.
	 */
	public static Intent getCreateDirectoryIntent(Context context, String uriKey, String folderKey, String promptId) {
		return getDirectoryIntent(context, uriKey, folderKey,
				promptId, Intent.FLAG_GRANT_READ_URI_PERMISSION |
						Intent.FLAG_GRANT_WRITE_URI_PERMISSION, isLollipopOrLater());
	}

	/**
	 * Copies the whole input size with one transferFrom call starting at position 0. result
	 * becomes true once that call returns without throwing.
	 */
	private static boolean transferChannel(FileInputStream inputStream, FileOutputStream outputStream,
			Context context) {
		boolean result = false;
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		try {
			inChannel = inputStream.getChannel();
			outChannel = outputStream.getChannel();
			outChannel.transferFrom(inChannel, 0, inChannel.size());
			result = true;

		} catch ( FileNotFoundException e ) {
			ShareHelper.showShortToast( context, ResourceIds.fileNotFound );

		} catch (Exception e) {
			ShareHelper.showExceptionDialog( e, context );

		} finally {
			closeQuietly(inChannel);
			closeQuietly(outChannel);
		}
		return result;
	}

	/**
	 * Writes the whole in-memory buffer to the file, which is created or truncated by
	 * FileOutputStream.
	 */
	public static boolean writeStreamToFile(ByteArrayOutputStream fromStream, File toFile,
			Context context, boolean showError) {
		boolean result = false;
		if ( canWriteFile( toFile, context, showError )) {
			FileOutputStream outputStream = null;
			try {
				outputStream = new FileOutputStream( toFile );
				fromStream.writeTo( outputStream );
				result = true;

			} catch ( FileNotFoundException e ) {
				ShareHelper.showShortToast( context, ResourceIds.fileNotFound );
			} catch (Exception e) {
				ShareHelper.showExceptionDialog(e, context);
			} finally {
				closeQuietly(outputStream);
			}
		}
		return result;
	}

	/**
	 * Collection Uri of the primary external volume, used for MediaStore queries and inserts from
	 * Android 11 on.
	 */
	@TargetApi( Build.VERSION_CODES.Q )
	public static Uri getExternalFilesUri() {
		return MediaStore.Files.getContentUri("external_primary");
	}

	public static String getMimeTypeForFilter(int flag) {
		String result = "*/*";
		switch (flag) {
		case 8:
			result = "application/pdf";
			break;
		case 2:
			result = "image/*";
			break;
		case 32:
			result = "text/dat";
			break;
		case 16:
			result = "application/vnd.google-earth.kml+xml";
			break;
		case 4:
			result = "application/vnd.ms-excel";
			break;
		case 64:
			result = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
			break;
		}
		return result;
	}

	/**
	 * The type comes from DocumentFile, and is null for a null Uri, an unknown type or an
	 * exception.
	 */
	public static String getUriMimeType( Context context, Uri uri ) {
		String fileMimeType = null;
		try {
			if ( uri != null ) {
				DocumentFile documentFile = DocumentFile.fromSingleUri( context, uri );
				if ( documentFile != null )
					fileMimeType = documentFile.getType();
			}
		} catch ( Exception e ) {
			ShareHelper.showExceptionDialog( e, context );
		}
		return fileMimeType;
	}

	/**
	 * "/x/Report.PDF" gives "pdf" and then application/pdf. An unknown or missing extension gives
	 * null.
	 */
	public static String getMimeTypeFromPath( String toPath ) {
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension( getLowerExtension( toPath ));
	}

	public static boolean copyStream(InputStream inputStream, OutputStream outputStream)
			throws IOException {
		// Copies in 1 KB chunks until end of stream and closes neither stream, so callers close
		// both. A null stream, e.g. from openOutputStream, gives false without an exception.
		if ( inputStream == null || outputStream == null )
			return false;

		byte[] buffer = new byte[1024];
		while ( true ) {
			int read = inputStream.read( buffer );
			// Only -1 ends the loop. A read of 0 bytes writes nothing and continues.
			if ( read == -1 )
				break;
			outputStream.write( buffer, 0, read );
		}
		return true;
	}

	public static boolean isLollipopOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	/**
	 * The channel id is "Document", and its name is a string resource.
	 */
	public static NotificationChannel createNotificationChannel( Context context ) {
		return NotificationHelper.createLowPriorityChannel( context,
			"Document", ResourceIds.documentChannelName );
	}

	/**
	 * Parents are created first by recursion. For example, /a/b/c with only /a present creates b
	 * and then c. An existing path returns true even when it is a regular file.
	 */
	public static boolean makeDirectories(File file) {
		if ( file == null )
			return false;
		boolean result = true;
		if ( !file.exists() ) {
			result = makeDirectories( file.getParentFile() ) && file.mkdir();
		}
		return result;
	}

	/**
	 * Tried in order: DATA or RELATIVE_PATH from the content query; then the last path segment if
	 * it holds both ":" and a separator, as document ids often do; otherwise the document's
	 * display name replacing that segment inside the Uri path.
	 */
	public static String getDisplayPath(Context context, Uri uri) {
		String path = null;
		try {
			if ( uri != null ) {
				path = getDataPath( context, uri );
				if ( path != null )
					return path;

				path = uri.getLastPathSegment();
				if ( path.contains( ":" ) && path.contains( File.separator ))
					return path;
				else {
					String name = null;
					DocumentFile documentFile = DocumentFile.fromSingleUri( context, uri );
					if ( documentFile != null )
						name = documentFile.getName();
					// A document without a name shows the fileNotFound string instead of a path.
					if ( StringUtils.isEmpty( name )) {
						path = context.getString( ResourceIds.fileNotFound );
					} else {
						// Prefix the provider name and show the display name instead of the last path segment
						String providerName = "";
						// Two known provider authorities get a short label in front of the path;
						// any other authority gets none.
						String authority = uri.getEncodedAuthority();
						if ( authority.equals("com.google.android.apps.docs.storage") ) {
							providerName = "Drive";
						} else if ( authority.contains("dropbox")) {
							providerName = "Dropbox";
						}
						path = providerName + uri.getPath().replace( path, name );
					}
				}
			}
		} catch ( Exception e ) {
			ShareHelper.showExceptionDialog( e, context );
			// Any exception, including a missing last segment or authority, is shown, and null is
			// returned.
			path = null;
		}
		return path;
	}

	public static boolean makeDirectoriesForPath(String path) {
		return makeDirectories( new File( path ));
	}

	/**
	 * From KitKat on, the picker returns a content Uri. The older FileListActivity returns the
	 * path in its "FileName" extra.
	 */
	public static StorageFile getFileFromIntent(Intent data) {
		if ( FileUtils.isKitKatOrLater() ) {
			return new StorageFile(data.getData());
		} else {
			String filePath = data.getExtras().getString( "FileName" );
			return new StorageFile(filePath);
		}
	}

	/**
	 * Deletes only something that exists. Otherwise, or on an exception, returns false.
	 */
	public static boolean deleteStorageFile(Context context, StorageFile file) {
		try {
			if (file != null && file.exists(context)) {
				return file.deleteFile(context);
			}
		} catch (Exception e) {
			ShareHelper.showExceptionDialog( e, context );
		}
		return false;
	}

	/**
	 * The temporary copy goes into the default temp directory and is marked for deletion when the
	 * VM exits. A failed copy returns null.
	 */
	private static File copyUriToTempFile( Context context, Uri uri ) {
		File file = null;
		try {
			file = File.createTempFile("temp", ".bk", null);
			file.deleteOnExit();
			if ( !copyUriToFile( uri, file, context, true ))
				file = null;
		} catch (Exception e) {
			ShareHelper.showExceptionDialog( e, context );
			file = null;
		}
		return file;
	}

	/**
	 * A missing file, a failed delete or an exception returns false.
	 */
	public static boolean deleteLocalFile( Context context, File file ) {
		try {
			if ( file != null && file.exists() )
				return file.delete();
		} catch ( Exception e ) {
			ShareHelper.showExceptionDialog( e, context );
		}
		return false;
	}

	/**
	 * Only the "file" scheme maps straight to a File. Any other scheme yields a temporary copy, so
	 * writing to the result never reaches the Uri.
	 */
	public static File getFileFromUri(Context context, Uri uri) {
		if ( "file".equals( uri.getScheme() ))
			return new File( uri.getPath() );
		else
			// Other schemes are copied to a temp file
			return copyUriToTempFile( context, uri );
	}

	/**
	 * The check is case-sensitive: "a.PDF" is not matched.
	 */
	public static boolean isPdfFile(String path) {
		return path != null && path.endsWith( ".pdf" );
	}

	/**
	 * An empty path means the app-key folder under the documents directory. Directory creation is
	 * attempted in both cases, and its result is ignored.
	 */
	private static File getAppFolder( Context context, String path ) {
		File file;
		if ( StringUtils.isEmpty( path )) {
			File baseDir = AppUtils.getSdkVersion() >= Build.VERSION_CODES.KITKAT
					? DocumentsDir.getDocumentsDir( context )
					: ExternalDirs.getDocumentsDir( context );
			file = new File( baseDir, getAppFolderName( context ));
		} else
			file = new File( path );
		makeDirectories( file );
		return file;
	}

	/**
	 * No folders are created here. getOrCreateStorageFile does that before Android 11.
	 */
	private static File getAppExportFile( Context context ) {
		File exportDir = getExportDirectory( context );
		return new File( exportDir, getAppFolderName( context ));
	}

	public static String getUriFileName(Uri treeUri ) {
		return treeUri.getLastPathSegment();
	}

	/**
	 * The file name joins schedule with stats and the column set's label.
	 */
	public static Uri exportCursor(Activity activity, int permissionId, String toolType,
			String schedule, String stats, Cursor cursor,
			ColumnSet columnSet, CellVisitor cellVisitor) {
		String fileName = FileUtils.joinName(schedule, stats, columnSet.label);
		return exportCursorIfAllowed(activity, permissionId, toolType,
				schedule, stats, cursor,
				columnSet, cellVisitor, fileName);
	}

	/**
	 * A stored URI counts only if it equals the Uri of a currently persisted permission. An empty
	 * string or a revoked grant gives null.
	 */
	@TargetApi( Build.VERSION_CODES.KITKAT )
	public static Uri getPersistedUri( Context context, String targetUri ) {
		if ( !StringUtils.isEmpty( targetUri )) {
			Uri uri = Uri.parse( targetUri );
			List< UriPermission > list = context.getContentResolver().getPersistedUriPermissions();
			// Need to check the list to ensure we have access to the uri
			for ( UriPermission permission : list ) {
				if ( permission.getUri().equals( uri ))
					return uri;
			}
		}
		return null;
	}

	/**
	 * checkPermission can start a permission request and return false. The export is then skipped,
	 * null is returned and no toast appears.
	 */
	public static Uri exportCursorIfAllowed(Activity activity, int permissionId, String toolType,
			String schedule, String stats, Cursor cursor, ColumnSet columnSet,
			CellVisitor cellVisitor, String fileName) {
		StorageFile pickedFile = getExportXlsFile( activity );
		if ( pickedFile.checkPermission( activity, permissionId )) {
			ShareHelper.showShortToast( activity, activity.getString( ResourceIds.exporting ));
			return writeExcelFile( activity, toolType, schedule, stats, cursor, columnSet,
					cellVisitor, fileName, pickedFile );

		} else
			return null;
	}

	/**
	 * 1536 with si=false gives exp = 1, so the prefix is "K" plus "i" and the result is "1.5 KiB".
	 * 1500 with si=true gives "1.5 kB". Values under the unit give "999 B". The format uses the
	 * default locale.
	 */
	public static String formatFileSize(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit) return bytes + " B";
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	/**
	 * The sheet is named after workSheet. A title row holds schedule, followed by either a labeled
	 * row or a header row for stats, then the cursor data. The cursor is closed in every case, so
	 * callers must not reuse it.
	 */
	public static Uri writeExcelFile(Activity activity, String workSheet, String schedule,
			String stats, Cursor cursor, ColumnSet columnSet,
			CellVisitor cellVisitor, String fileName, StorageFile pickedFile) {
		Uri resultUri = null;
		if ( cursor != null ) {
			try {
				XlsxWorkbook workbook = new XlsxWorkbook();
				XlsxWorkbook.Sheet sheet = workbook.newNamedSheet(workSheet);
				sheet.createTitleRow(schedule);
				if (columnSet.hasName())
					sheet.createLabeledRow(stats,
						columnSet.label, columnSet.getLastIndex());
				else
					sheet.createHeaderRow(stats);
				writeCursorToSheet( activity, sheet, cursor, columnSet, cellVisitor);

				// The Uri is whatever openOutputStream recorded. On failure createXlsxUri shows a
				// dialog and returns null.
				resultUri = pickedFile.createXlsxUri(activity, workbook, fileName );

			} catch (Exception e) {
				ShareHelper.reportActivityException(e, activity);
			} finally {
				cursor.close();
			}
		}
		return resultUri;
	}

	public static boolean isKitKatOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	/**
	 * Any Throwable from the release gives false. Below KitKat nothing is released, and true is
	 * returned.
	 */
	public static boolean releasePermission( Context context, Uri uri, int permissionFlags ) {
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
			try {
				context.getContentResolver()
						.releasePersistableUriPermission( uri, permissionFlags );

			} catch ( Throwable e ) {
				return false;
			}
		return true;
	}

	/**
	 * On Froyo and later the public download directory is used.
	 */
	public static File getExportDirectory(Context context) {
		return AppUtils.getSdkVersion() >= Build.VERSION_CODES.FROYO ?
			PublicDownloadDir.getDownloadDir( context ) :
			ExternalDirs.getDownloadDir( context );
	}

	/**
	 * The asset is copied only after the permission check passes. The returned Uri is the one
	 * openOutputStream recorded for the created file.
	 */
	public static Uri copyAssetToStorage(Activity activity, StorageFile toFile,
			String assetFile, int resultId) {
		Uri resultUri = null;
		try {
			if ( toFile.checkPermission( activity, resultId ) &&
						FileUtils.copyAssetToFile( activity, toFile, assetFile ))
				resultUri = toFile.getOutputUri();

		} catch ( Exception e ) {
			ShareHelper.reportActivityException( e, activity );
		}
		return resultUri;
	}

	/**
	 * When the export returns null, postShareNotification returns false and nothing is shown or
	 * started. The notification text joins stats and the column set's label with a bullet.
	 */
	public static void shareCursorFile(ShareType shareType, Cursor cursor, ColumnSet columnSet,
			String workSheet, CellVisitor cellVisitor, Activity activity, int permissionId,
			String schedule, String stats, int resultId, int imageId, Bitmap bitmap,
			String channelId, String... emailTo) {
		shareXlsx(shareType, exportCursor(activity, permissionId, workSheet, schedule, stats,
				cursor, columnSet, cellVisitor), activity, schedule,
				StringUtils.joinWithBullet(stats, columnSet.label), resultId,
				imageId, bitmap, channelId, emailTo);
	}

	/**
	 * Scoped storage here means Android 11 or later.
	 */
	public static boolean usesScopedStorage() {
		return isAndroid11OrLater();
	}

	/**
	 * Shares with an empty channel id and no recipients.
	 */
	public static void shareCursorSimple(ShareType shareType, Cursor cursor, ColumnSet columnSet,
			String workSheet, CellVisitor cellVisitor, Activity activity, String schedule,
			String stats, int resultId, int imageId, Bitmap bitmap) {
		shareCursorByType(shareType, cursor, columnSet, workSheet, cellVisitor, activity,
				schedule, stats, resultId, imageId, bitmap, "" );
	}

	public static boolean isAndroid11OrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
	}

	public static void shareCursorByType(ShareType shareType, Cursor cursor, ColumnSet columnSet,
			String workSheet, CellVisitor cellVisitor, Activity activity, String schedule,
			String stats, int resultId, int imageId, Bitmap bitmap, String channelId,
			String... emailTo) {
		// The permission request code comes from the share type.
		shareCursorFile(shareType, cursor, columnSet, workSheet, cellVisitor,
				activity, getShareRequestCode(shareType), schedule, stats,
				resultId, imageId, bitmap, channelId, emailTo);
	}

	/**
	 * Each share type has its own fixed request code. Any other value, including null, gives 0.
	 */
	public static int getShareRequestCode(ShareType shareType) {
		int rc;
		if ( shareType == ShareType.Share )
			rc = 8461;
		else if ( shareType == ShareType.Export )
			rc = 8460;
		else if ( shareType == ShareType.Send )
			rc = 8462;
		else
			rc = 0;
		return rc;
	}

	public static String joinNames( String prefix, String suffix ) {
		return StringUtils.joinNonEmpty( prefix, "_", suffix );
	}

	/**
	 * In shareUri, Export opens the file directly, while Share and Send both start the send
	 * intent.
	 */
	public enum ShareType {
		Export, Share, Send
	}

	/**
	 * An object holding a URI or a file path used for storage
	 */
	public static class StorageFile {

		/**
		 * Holds either treeUri (a tree or a document URI) or filePath, and isEmpty is true when
		 * neither is set. outputUri and tempFile describe the last file opened by
		 * openOutputStream.
		 */
		Uri treeUri;
		private Uri outputUri;
		/**
		 * Used only by getRelativePath when no Download or Documents folder appears in filePath.
		 * The File-and-folder constructor can replace it.
		 */
		private String defaultDir = Environment.DIRECTORY_DOWNLOADS;
		String filePath;
		private File tempFile;

		/**
		 * An object to store an output file
		 * @param context used to get the preferences
		 * @param uriKey preference key of the output URI
		 * @param folderKey preference key of the output folder
		 */
		public StorageFile(Context context, String uriKey, String folderKey) {
			// Reads the keys from the default shared preferences.
			this( context, PreferenceManager.getDefaultSharedPreferences( context ), uriKey, folderKey );
		}

		/**
		 * @param context used to retrieve the uri from the shared preferences
		 * @param sharedPreferences used to retrieve the file path from the shared preferences
		 * @param uriKey preference key of the URI of the file
		 * @param folderKey preference key of the output folder
		 */
		public StorageFile(Context context, SharedPreferences sharedPreferences, String uriKey,
				String folderKey) {
			// On Android 11 and later only a persisted URI is kept. Without a matching grant,
			// treeUri stays null and the object is empty.
			if ( FileUtils.usesScopedStorage() )
				treeUri = FileUtils.getPersistedUri(context, sharedPreferences.getString(uriKey, ""));
			else
				filePath = sharedPreferences.getString(folderKey, "");
		}

		public StorageFile(String filePath) {
			this.filePath = filePath;
		}

		public StorageFile(Uri treeUri) {
			this.treeUri = treeUri;
		}

		/**
		 * "PickUri" wins over "PickFile", which mirrors saveToBundle. A bundle with neither leaves
		 * filePath null, and isEmpty is true.
		 */
		public StorageFile(Bundle bundle ) {
			if ( bundle.containsKey( "PickUri" )) {
				String uriString = bundle.getString( "PickUri" );
				treeUri = Uri.parse( uriString );
			} else
				filePath = bundle.getString( "PickFile" );
		}

		public StorageFile( File f, String defaultDir ) {
			this( f );
			this.defaultDir = defaultDir;
		}

		public StorageFile( File f ) {
			// Keeps the absolute path, so the path later resolves the same no matter which
			// directory is current.
			this( f.getAbsolutePath() );
		}

		/**
		 * Scans tempFile with the PDF MIME type and then clears it, so a second call does nothing
		 * until openOutputStream sets a new temp file.
		 */
		public void scanAndClearTemp( Activity activity ) {
			if ( tempFile != null ) {
				FileUtils.scanPdfFile( activity, tempFile );
				tempFile = null;
			}
		}

		/**
		 * A string starting with "content" becomes a Uri. Anything else, including null, becomes a
		 * path.
		 */
		public static StorageFile fromPath(String filePath) {
			if ( filePath != null && filePath.startsWith( "content" ))
				return new StorageFile( Uri.parse( filePath ));
			else
				return new StorageFile( filePath );
		}

		public static StorageFile fromPreferences(Context context, SharedPreferences preferences,
				String uriKey, String folderKey) {
			// Uses scoped storage from Android 11 on.
			return fromPreferencesIfScoped(context, preferences, uriKey, folderKey,
					FileUtils.isAndroid11OrLater());
		}

		public static StorageFile fromPreferencesIfScoped(Context context,
				SharedPreferences preferences, String uriKey, String folderKey, boolean useScoped) {
			// A null uriKey forces the folder path, even under scoped storage.
			if ( useScoped && uriKey != null )
				return new StorageFile(FileUtils.getPersistedUri(context, preferences.getString(uriKey, "")));
			else
				return new StorageFile(preferences.getString(folderKey, ""));
		}

		public static StorageFile fromPreferencesIfLollipop(Context context,
				SharedPreferences preferences, String uriKey, String folderKey) {
			// Unlike fromPreferences, this switches to persisted URIs from Lollipop on.
			if ( FileUtils.isLollipopOrLater() )
				return new StorageFile(FileUtils.getPersistedUri(context, preferences.getString(uriKey, "")));
			else
				return new StorageFile(preferences.getString(folderKey, ""));
		}

		public boolean hasPath() {
			return !StringUtils.isEmpty( filePath );
		}

		public boolean isEmpty() {
			return treeUri == null && StringUtils.isEmpty( filePath );
		}

		/**
		 * For a URI the document's MIME type must equal application/pdf. For a path only the
		 * ".pdf" suffix is checked.
		 */
		public boolean isPdf(Context context) {
			if ( treeUri != null ) {
				String mimeType = FileUtils.getUriMimeType(context, treeUri);
				return StringUtils.equalsNullSafe(mimeType, FileUtils.getMimeTypeForFilter( 8 ));
			} else
				return FileUtils.isPdfFile( filePath );
		}

		/**
		 * Gives 0 for a missing document or an empty object. File.length also gives 0 for a path
		 * that does not exist.
		 */
		public long getLength(Context context) {
			if ( treeUri != null ) {
				DocumentFile documentFile = DocumentFile.fromSingleUri( context, treeUri );
				return documentFile != null ? documentFile.length() : 0;
			} else {
				return !isEmpty() ? getFile().length() : 0;
			}
		}

		@SuppressWarnings("UnusedReturnValue")
		public boolean readSpreadsheet(Context context, XlsxWorkbook workbook)
				throws IOException, XmlPullParserException {
			// A URI is loaded through the context's content resolver; a path is loaded directly.
			if ( treeUri != null )
				return workbook.load( context, treeUri );
			else
				return workbook.loadFile( filePath );
		}

		/**
		 * Writes under the same keys the Bundle constructor reads, so an object survives a
		 * save-and-restore cycle.
		 */
		public void saveToBundle( Bundle args ) {
			String uriKey;
			String uriValue;
			if ( treeUri != null ) {
				uriValue = treeUri.toString();
				uriKey = "PickUri";
			} else {
				uriValue = filePath;
				uriKey = "PickFile";
			}

			args.putString(uriKey, uriValue);
		}

		public Uri createXlsxUri(Context context, XlsxWorkbook workbook, String fileName) {
			try {
				// The name is stripped and then ".xlsx" is appended, so "Q1.Sales" becomes
				// "Q1Sales.xlsx".
				workbook.write(context,
						openOutputStream(context, removeIllegalChars( fileName ).concat( ".xlsx" )));
				return getOutputUri();
			} catch ( Exception e ) {
				ShareHelper.showExceptionDialog( e, context );
				return null;
			}
		}

		public Uri createXlsxUriWithName( Context context, XlsxWorkbook workbook, String prefix, String suffix) {
			// The prefix and suffix are joined with "_", skipping empty parts.
			return createXlsxUri( context, workbook, joinNames(prefix, suffix) );
		}

		/**
		 * Only a path-based destination before Android 11 asks for storage permission, and only
		 * that case can return false.
		 */
		public boolean checkPermission(Activity activity, int permissionId) {
			return !FileUtils.isAndroid11OrLater() && treeUri == null ?
					AppUtils.requestStoragePermission(activity, permissionId) : true;
		}

		public boolean checkPermissionFor(Activity activity, ShareType shareType) {
			return checkPermission( activity, getShareRequestCode( shareType ));
		}

		/**
		 * A URI is checked through checkDocumentAccess, and a path through canReadFile. An empty
		 * object gives false.
		 */
		public boolean checkWritable(Context context, boolean showError) {
			if ( treeUri != null ) {
				DocumentFile documentFile = DocumentFile.fromSingleUri( context, treeUri );
				return checkDocumentAccess(documentFile, context, showError);
			} else if ( !isEmpty() ) {
				return canReadFile(getFile(), context, showError);
			} else
				return false;
		}

		/**
		 * A path deletes the File directly. A non-document URI on Android 11 and later is deleted
		 * through the content resolver, counting as success when at least one row went. Other URIs
		 * use DocumentFile.
		 */
		public boolean deleteFile(Context context) {
			boolean result = false;
			try {
				if (treeUri == null)
					return getFile().delete();
				else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
						!DocumentsContract.isDocumentUri(context, treeUri) ) {
					// On Android 11 and later a non-document URI is deleted through the content resolver
					result = context.getContentResolver().delete(treeUri, null) > 0;
				} else {
					DocumentFile classFile = DocumentFile.fromSingleUri(context, treeUri);
					if (classFile != null)
						result = classFile.delete();
				}
			} catch (Exception e) {
				ShareHelper.showExceptionDialog( e, context );
			}
			return result;
		}

		/**
		 * A document is checked through DocumentFile; an empty object gives false.
		 */
		public boolean exists(Context context) {
			if ( treeUri != null ) {
				DocumentFile documentFile = DocumentFile.fromSingleUri( context, treeUri );
				return documentFile != null ? documentFile.exists() : false;
			} else {
				return !isEmpty() ? getFile().exists() : false;
			}
		}

		/**
		 * A null filePath makes the File constructor throw NullPointerException.
		 */
		public File getFile() {
			return new File(filePath);
		}

		/**
		 * Any exception is shown, and null is returned.
		 */
		public String getName(Context context) {
			try {
				if ( treeUri != null )
					return FileUtils.getDisplayName( context, treeUri );
				else
					return new File( filePath ).getName();
			} catch ( Exception e ) {
				ShareHelper.showExceptionDialog( e, context );
			}
			return null;
		}

		/**
		 * Takes a folder object and returns the path of a child file
		 * @param context the context used
		 * @param fileName used to get the name of the child file
		 * @return a child file of the folder; returns an empty object when no child is found
		 */
		@SuppressWarnings("deprecation")
		public StorageFile findChildFile( Context context, String fileName ) {
			// The tree branch lists the tree's root children whose names match a LIKE pattern in
			// which "." becomes "%.". For example, "a.xlsx" becomes "a%.xlsx" and also matches "a
			// (1).xlsx", so only an exact display-name match is returned.
			if ( FileUtils.isLollipopOrLater() && treeUri != null ) {
				Uri treeUri = this.treeUri;

				Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree( treeUri,
						DocumentsContract.getTreeDocumentId( treeUri ));
				String[] projection = { DocumentsContract.Document.COLUMN_DOCUMENT_ID,
						DocumentsContract.Document.COLUMN_DISPLAY_NAME,
				};
				String selection = DocumentsContract.Document.COLUMN_DISPLAY_NAME + " Like ?";
				String[] selectionArgs = new String[] { fileName.replace( ".", "%." ) };

				Cursor cursor = null;
				try {
					cursor = context.getContentResolver().query(
							childrenUri, projection, selection, selectionArgs, null );
					if ( cursor != null && cursor.moveToFirst() ) {
						int docIdIndex = cursor.getColumnIndex( DocumentsContract.Document.COLUMN_DOCUMENT_ID );
						int nameIndex = cursor.getColumnIndex( DocumentsContract.Document.COLUMN_DISPLAY_NAME );
						do {
							String displayName = cursor.getString( nameIndex );
							if ( fileName.equals( displayName )) {
								String docId = cursor.getString( docIdIndex );
								Uri fileUri = DocumentsContract.buildDocumentUriUsingTree(
										treeUri, docId );
								return new StorageFile( fileUri );
							}
						} while ( cursor.moveToNext() );
					}
				} catch ( Exception e ) {
					ShareHelper.showExceptionDialog( e, context );
				} finally {
					closeQuietly( cursor );
				}
			} else if ( FileUtils.isAndroid11OrLater() ) {
				// Without a tree, Android 11 and later searches MediaStore within this object's
				// relative path.
				Cursor cursor = null;
				try {
					String[] projection = { MediaStore.Files.FileColumns._ID,
						MediaStore.Files.FileColumns.RELATIVE_PATH,
						MediaStore.Files.FileColumns.DISPLAY_NAME
					};
					String selection = MediaStore.Files.FileColumns.DISPLAY_NAME + " Like ?";
					selection += " And " + MediaStore.Files.FileColumns.RELATIVE_PATH +
							"=? ";
					// As in the tree branch, an exact-name check follows. The oldest row by
					// DATE_ADDED that matches both the exact name and the relative path is returned.
					String[] selectionArgs = new String[] { fileName.replace( ".", "%." ),
							getRelativePath(context) };
					String sortOrder = MediaStore.Files.FileColumns.DATE_ADDED;
					cursor = context.getContentResolver().query(FileUtils.getExternalFilesUri(),
							projection, selection, selectionArgs, sortOrder );
					if ( cursor != null && cursor.moveToFirst() ) {
						do {
							if ( fileName.equals( cursor.getString( 2 ))) {
								int id = cursor.getInt(0);
								return new StorageFile( ContentUris.withAppendedId(FileUtils.getExternalFilesUri(),
										id) );
							}
						} while ( cursor.moveToNext() );
					}
				} catch ( Exception e ) {
					ShareHelper.showExceptionDialog( e, context );
				} finally {
					closeQuietly( cursor );
				}
			} else
				return new StorageFile( new File(filePath, fileName) );

			// Not found, or a failed query, gives an empty object.
			return new StorageFile( "" );
		}

		/**
		 * A missing path throws FileNotFoundException from FileInputStream.
		 */
		public InputStream openInputStream(Context context) throws FileNotFoundException {
			if ( treeUri != null )
				return context.getContentResolver().openInputStream( treeUri );
			else
				return new FileInputStream( getFile() );
		}

		/**
		 * Gets the mime type of a URI or file
		 * @return the mime type of the URI or file; returns null if it's unable to get the file's
		 * mime type
		 */
		public String getMimeType(Context context) {
			if ( treeUri != null )
				return getUriMimeType( context, treeUri );
			else
				return getMimeTypeFromPath(filePath);
		}

		/**
		 * Unlike getName, exceptions from the URI branch are not caught here.
		 */
		public String getFileName(Context context) {
			if ( treeUri != null )
				return FileUtils.getDisplayName(context, treeUri);
			else
				return getFile().getName();
		}

		/**
		 * For a URI, gets the last segment of its path
		 * @return the last path segment of the URI or the file path
		 */
		public String getPath() {
			if (treeUri != null )
				return getUriFileName(treeUri);
			else
				return filePath;
		}

		/**
		 * Gets the path; for a URI, gets the full path of a file
		 * @return the file path as a piece of description
		 */
		public String getDisplayPath(Context context) {
			// An empty path shows the fileNotFound string.
			if ( treeUri != null )
				return FileUtils.getDisplayPath( context, treeUri );
			else if ( !StringUtils.isEmpty( filePath ))
				return filePath;
			else
				return context.getString( ResourceIds.fileNotFound );
		}

		/**
		 * Same as getDisplayPath, but an empty object shows noFileSelected instead.
		 */
		public String getDisplayName(Context context) {
			if ( treeUri != null )
				return FileUtils.getDisplayPath( context, treeUri );
			else if ( !StringUtils.isEmpty( filePath ))
				return filePath;
			else
				return context.getString( ResourceIds.noFileSelected );
		}

		/**
		 * A URI shows its last segment. A path on Android 11 and later shows the shared-storage
		 * label. Otherwise the raw path is shown.
		 */
		public String getStorageLabel(Context context) {
			if ( treeUri != null ) {
				return getUriFileName(treeUri);
			} else if ( FileUtils.isAndroid11OrLater() ) {
				return context.getString( ResourceIds.sharedStorage );
			} else
				return filePath;
		}

		public String getRelativePath(Context context) {
			if ( hasPath() ) {
				// Use the part of the path starting at the Download or Documents folder
				String path = filePath;
				// The trailing separator makes the result a folder path.
				// "/storage/emulated/0/Download/App" gives "Download/App/".
				if ( !path.endsWith( File.separator ))
					path += File.separator;
				String downloads = File.separator + Environment.DIRECTORY_DOWNLOADS;
				int index = path.indexOf( downloads );
				if ( index >= 0 )
					return path.substring( index + 1 );
				else {
					if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
						String documents = File.separator + Environment.DIRECTORY_DOCUMENTS;
						index = path.indexOf( documents );
						if ( index >= 0 )
							return path.substring( index + 1 );
					}
				}
			}
			// Fallback, for example "Download/<app key>/" with the default defaultDir. MediaStore
			// uses this as RELATIVE_PATH.
			return defaultDir + File.separator + getAppFolderName(context) + File.separator;
		}

		/**
		 * Creates a file then opens it for writing
		 * @param fileName the file to be created
		 * @return an output stream connected to the newly-created file
		 */
		public OutputStream openOutputStream(Context context, String fileName ) {
			try {
				tempFile = null;
				outputUri = createFile(context, fileName );
				if ( tempFile != null )
					return new FileOutputStream(tempFile);
				else if ( outputUri != null )
					return context.getContentResolver().openOutputStream( outputUri, "wt" );
			} catch ( FileNotFoundException e ) {
				ShareHelper.showShortToast( context, ResourceIds.fileNotFound );
				outputUri = null;
			}
			// Returns null when createFile produced nothing. After FileNotFoundException,
			// outputUri is also null.
			return null;
		}

		/**
		 * Meaningful only after openOutputStream. For a path object it is the FileProvider Uri of
		 * tempFile.
		 */
		public Uri getOutputUri() {
			return outputUri;
		}

		public Uri createFile(Context context, String fileName) {
			try {
				// Check for file duplicates before creating a new file
				StorageFile childFile = findChildFile( context, fileName );
				// An existing file with the same exact name and a Uri is returned as it is, and
				// openOutputStream then overwrites it.
				if ( childFile.isEmpty() ) {
					if (FileUtils.isLollipopOrLater() && treeUri != null) {
						// New documents are created at the root of the picked tree, with a MIME
						// type taken from the file name's extension.
						Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri,
								DocumentsContract.getTreeDocumentId(treeUri));
						try {
							return DocumentsContract.createDocument(context.getContentResolver(), documentUri,
									FileUtils.getMimeTypeFromPath(fileName), fileName);
						} catch (FileNotFoundException e) {
							// A failed createDocument is only logged. On Android 11 and later the
							// code then falls through to a MediaStore insert.
							ShareHelper.logException(e);
						}
					}
					if ( FileUtils.isAndroid11OrLater() ) {
						ContentValues values = FileUtils.createMediaValues(context, fileName,
								FileUtils.getLowerExtension(fileName));
						// The insert places the file under getRelativePath. For example,
						// "Report.xlsx" lands in "Download/<app key>/" unless filePath names a
						// Download or Documents folder.
						values.put( MediaStore.MediaColumns.RELATIVE_PATH, getRelativePath(context) );
						return context.getContentResolver().insert( FileUtils.getExternalFilesUri(), values );
					}
				} else if ( childFile.getUri() != null ) {
					// Reuse the existing file
					return childFile.getUri();
				}

				// Only a path-based object gets here. tempFile is what openOutputStream then
				// writes to, and the returned FileProvider URI is what gets shared.
				if ( !StringUtils.isEmpty( filePath )) {
					tempFile = new File( filePath, fileName );
					// Returns null when there is neither a usable URI nor a path.
					return getFileUri( context, tempFile );
				}

			} catch ( Exception e ) {
				ShareHelper.showExceptionDialog( e, context );
			}
			return null;
		}

		public Uri getUri() {
			return treeUri;
		}

		public Uri toUri(Context context) {
			// A path-based object is turned into a FileProvider Uri, which fails for files outside
			// the provider's configured paths.
			return treeUri != null ? treeUri : getFileUri( context, getFile() );
		}
	}

}

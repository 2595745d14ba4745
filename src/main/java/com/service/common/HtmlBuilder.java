/*
 * Builds an HTML document in a StringBuilder that starts with doctype, html and body tags. Titles
 * are bold and carry a suffix from a string resource, lines are small bulleted entries, and
 * paragraphs are indented with three non-breaking spacers. toString closes the document on a copy,
 * and share, toPlainText and toMarkdown all render from that copy. count tracks titles so that
 * every title after the first is preceded by a break.
 */
package com.service.common;

import android.content.Context;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import app.share.ShareHelper;
import app.share.StringUtils;
import com.service.common.file.FileUtils.ShareType;

/* Accumulates HTML markup to share */
public class HtmlBuilder {
	private StringBuilder html = new StringBuilder();
	/**
	 * Number of titles appended so far; appendTitle uses it to decide whether a break goes first.
	 */
	private int count;
	private Context context;
	
	public HtmlBuilder(Context ctx) {
		this.context = ctx;
		this.html.append("<!DOCTYPE html>")
			.append("<html>")
			.append("<body>");
	}
	
	private boolean isVisibleWithText(TextView tv) {
		// A view counts only when it is VISIBLE and its text is non-empty; INVISIBLE and GONE
		// views are both skipped.
		return tv.getVisibility() == View.VISIBLE
				&& !StringUtils.isEmpty(tv.getText().toString());
	}
	
	private boolean anyVisibleWithText(TextView... tvs) {
		for (TextView tv : tvs) {
			if (isVisibleWithText(tv)) {
				return true;
			}
		}
		
		return false;
	}
	
	public void share(ShareType shareType, 
			String subject, Uri attach, String... to) {
        
        // A Send share type becomes true. The body is the complete closed HTML document, and
        // attach may be null, as shareWithoutUri passes.
        ShareHelper.shareEmailWithAttachment(this.context, shareType == ShareType.Send,
				subject, this.toString(), attach, to);		
	}
	
	public void shareWithoutUri(ShareType shareType, 
			String subject, String... to) {
        
		share(shareType, subject, null, to);
	}
	public void addTitleRes(int resId) {
		this.addTitle(resId, true);
	}
	
	public void addTitle(int resId, boolean addBreak) {
		this.appendTitle(context.getResources().getString(resId), addBreak);
	}	

	public void addSectionFromViews(int titleRes, TextView... strings) {
		// The section title is added only if at least one view qualifies, and then only the
		// qualifying views become lines.
		if (anyVisibleWithText(strings)) {
			this.addTitleRes(titleRes);
			for (TextView s : strings) {
				if (isVisibleWithText(s)) {
					addLine(s.getText().toString());
				}
			}
		}
	}
	
	public void addSectionFromStrings(int titleRes, String... strings) {
		if (hasNonEmpty(strings)) {
			this.addTitleRes(titleRes);
			for (String s : strings) {
				if (!StringUtils.isEmpty(s)) { //validate each
					addLine(s);
				}
			}
		}
	}
	
	public void addTitleText(String title) {
		this.appendTitle(title, true);
	}
	
	public void appendTitle(String text, boolean addBreak) {
		// For a second title with addBreak true, the output is a break, then the bold text
		// followed by the titleSuffix resource, then another break.
		if (count > 0) {
			appendBreak();
		}
		html.append("<b>").append(text).append(context.getResources().getString(ResourceIds.titleSuffix)).append("</b>");
		if (addBreak) {
			appendBreak();
		}
		++count;
	}
	
	public void addSection(String title) {		
		// The given title becomes the single line under the ResourceIds.sectionTitle heading; an
		// empty title adds nothing, not even the heading.
		addSectionFromStrings(ResourceIds.sectionTitle, title);
	}
	
	public void addFormattedLine(int formatStringId, String value) {
		addLine(StringUtils.joinSuffixedResources(context, formatStringId, value));
	}
	
	public void addKeyValueLine(String title, String value) {
		addLine(StringUtils.joinWithLabel(context, title, value));
	}
	

	public boolean addLine(String text) {
		// Empty text appends nothing and returns false; addLines relies on that result.
		if (!StringUtils.isEmpty(text)) {
			html.append("<small>\u2022 ")
		        .append(text)
		        .append("</small><br></br>");
			return true;
		}
		
		return false;
	}
	
	/* Uses one bullet point followed by indentation*/
	public void addLines(String... strings) {
		// Empty strings are skipped until the first non-empty string gets a bullet; later strings
		// become indented paragraphs. For example, ("", "A", "B", "") gives a bullet for A, a
		// paragraph for B, and nothing for the last.
		boolean skip = false;
		for (String s : strings) {
			if (skip) {
				addParagraph(s);
			} else {
				if (addLine(s)) {
					skip = true;
				}
			}
		}
	}
	
	public HtmlBuilder appendRaw(String text) {
		this.html.append(text);
		return this;
	}
	
	public HtmlBuilder appendBreak() {
		this.html.append("<br></br>");
		return this;
	}
	
	public HtmlBuilder appendSpacer() {
		// "&nbsp" has no semicolon; Html.fromHtml is what interprets it in the plain-text and
		// markdown output.
		this.html.append("<small>&nbsp</small>");
		return this;
	}
	
	public HtmlBuilder addParagraph(String text) {
		if (!StringUtils.isEmpty(text)) {
			appendSpacer()
			   .appendSpacer()
			   .appendSpacer();
			
			this.html.append("<small>")
			   .append(text)
			   .append("</small><br></br>");
		}
		return this;
	}

	public boolean hasNonEmpty(String... strings) {
		for (String s : strings) {
			if (!StringUtils.isEmpty(s)) {
				return true;
			}
		}
		
		return false;
	}

	@Override
	public String toString() {
		// Closing tags are added to the returned copy only, so the buffer stays open; share,
		// toPlainText and toMarkdown each call this.
		return new StringBuilder(html)
			.append("</body>")
			.append("</html>")
			.toString();
	}
		
	public  String toPlainText() {
		return Html.fromHtml(this.toString()).toString();
	}
	
	public String toMarkdown() {
		// Bold tags become asterisks before the remaining markup is stripped, so titles keep their
		// emphasis in plain text.
		String text = this.toString().replace("<b>", "*").replace("</b>", "*");		
		return Html.fromHtml(text).toString();
	}
}

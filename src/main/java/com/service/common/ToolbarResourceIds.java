/*
 * Resource id constants, three given as integer literals and two taken from R's plurals.
 */
package com.service.common;

public final class ToolbarResourceIds
 {
	 public final static int toolbarMenuRes = 2131558402;
	 public final static int toolbarTitleRes = 2131558404;
	 public final static int toolbarSubtitleRes = 2131558405;
	 public final static int error_count = R.plurals.import_failed_count;
	 public final static int success_count = R.plurals.import_result_count;
 }

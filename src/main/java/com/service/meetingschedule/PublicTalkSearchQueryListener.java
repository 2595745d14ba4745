/*
 * Forwards each change of the action-bar search text to the activity's public talk list fragment
 * as its search query.
 */
package com.service.meetingschedule;

import com.service.common.BaseActivity;

class PublicTalkSearchQueryListener extends BaseActivity.SearchQueryListener {
	final PublicTalkListActivity activity;
	PublicTalkSearchQueryListener(final PublicTalkListActivity ctx){
		ctx.super();
		this.activity = ctx;
	}
	@Override
	public void onQueryChanged(String query) { activity.listFragment.setSearchQuery(query); }
}

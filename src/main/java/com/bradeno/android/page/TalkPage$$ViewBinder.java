/*
 * Finds the channel page's indicator, message list and disconnect overlay in the source at bind.
 * Each view is required and is cast to its field's type before it is stored in the target. unbind
 * clears the same three fields.
 */
package com.bradeno.android.page;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.bradeno.android.R;
import com.bradeno.android.view.MessageListView;
import com.bradeno.android.view.TalkPageIndicator;

public class TalkPage$$ViewBinder<T extends TalkPage> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.talkpage_indicator, "field 'talkPageIndicator'");
    target.talkPageIndicator = finder.castView(view, R.id.talkpage_indicator, "field 'talkPageIndicator'");
    view = finder.findRequiredView(source, R.id.talkpage_message_list, "field 'messageListView'");
    target.messageListView = finder.castView(view, R.id.talkpage_message_list, "field 'messageListView'");
    view = finder.findRequiredView(source, R.id.talkpage_disconnect_fragment, "field 'talkpageDisconnect'");
    target.talkpageDisconnect = finder.castView(view, R.id.talkpage_disconnect_fragment, "field 'talkpageDisconnect'");
  }

  /**
   * Setting the fields to null drops the page's references to these views, so any code that reads
   * them after unbind gets null.
   */
  @Override public void unbind(T target) {
    target.talkPageIndicator = null;
    target.messageListView = null;
    target.talkpageDisconnect = null;
  }
}

/*
 * Shows action items as a vertical, scrolling list inside a plain dialog. Each item is inflated
 * from the item layout and titled from its action item. The items list runs parallel to the
 * layout's children, so one position picks both the model and its view, and clicks report that
 * position back.
 */
package com.telvetor.twitter.popup;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalvilin.goldenninja.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu of action items in a dialog. Clicking an item reports its position and leaves the menu
 * open, so several items can be picked in turn.
 */
public class PopupActionDialog extends Dialog {

	public interface OnActionItemClickListener {
		void onItemClick(PopupActionDialog source, int pos);
	}

	private final List<ActionItem> actionItems = new ArrayList<ActionItem>();
	private final LinearLayout itemsLayout;
	private OnActionItemClickListener listener;

	public PopupActionDialog(Context context) {
		super(context);
		itemsLayout = new LinearLayout(context);
		itemsLayout.setOrientation(LinearLayout.VERTICAL);
		ScrollView scroller = new ScrollView(context);
		scroller.addView(itemsLayout);
		setContentView(scroller);
	}

	public void addActionItem(ActionItem item) {
		// The position is read before the add, so the first item gets 0. Items are never removed,
		// so the captured position stays valid.
		final int pos = actionItems.size();
		actionItems.add(item);
		// Inflated with itemsLayout as its parent but not attached, so it gets LinearLayout
		// params. addView attaches it below.
		View view = getLayoutInflater().inflate(R.layout.popup_action_item, itemsLayout, false);
		((TextView) view.findViewById(R.id.tv_title)).setText(item.getTitle());
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is read at click time, so a listener set after the items were added
				// still receives their clicks.
				if (listener != null) {
					listener.onItemClick(PopupActionDialog.this, pos);
				}
			}
		});
		itemsLayout.addView(view);
	}

	public ActionItem getActionItem(int pos) {
		return actionItems.get(pos);
	}

	public View getActionItemView(int pos) {
		// Returns null for a position past the end, where getActionItem throws instead.
		return itemsLayout.getChildAt(pos);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}
}

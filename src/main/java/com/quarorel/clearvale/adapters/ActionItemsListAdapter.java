/*
 * Fills each row of a list of action items with a sender icon, a title whose placeholders become
 * clickable links, an optional HTML description, a date and at most two buttons. getView reuses
 * recycled rows through a ViewHolder. showTitle records the text range each parameter lands on,
 * and getClickableSpan turns those ranges into clickable and bold spans. Clicks on the icon or a
 * span start an activity chosen by the parameter's type and subtype, through viewUser,
 * viewCommunity, viewContent or displayOnWeb. The fields actionItemParams, locationList and
 * spanableInfo are rebuilt for every row drawn, so they only ever describe the latest row.
 */
package com.quarorel.clearvale.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.activities.communities.CommunityActivity;
import com.quarorel.clearvale.activities.files.FileReadActivity;
import com.quarorel.clearvale.activities.files.FileReadInWebActivity;
import com.quarorel.clearvale.activities.members.MemberViewActivity;
import com.quarorel.clearvale.activities.mypage.MyPageActivity;
import com.quarorel.clearvale.activities.tasks.TaskViewActivity;
import com.quarorel.clearvale.model.ActionItem;
import com.quarorel.clearvale.util.CVUtil;
import com.quarorel.clearvale.util.ImageDownloader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActionItemsListAdapter extends BaseAdapter {

	private Context context;
	private List<ActionItem> actionItemList;
	private LayoutInflater mInflater;
	SpannableString spanableInfo;
	List<HashMap<String, String>> actionItemParams;
	List<HashMap<String, String>> locationList;
	ImageDownloader imageDownloader;
	ListView actionItemlistView;

	/**
	 * Sets only the context; the list, inflater and image downloader stay unset with this
	 * constructor.
	 */
	public ActionItemsListAdapter(Context ctx) {
		context = ctx;
	}

	public ActionItemsListAdapter(Context ctx,
			List<ActionItem> actionItemList, ListView callee) {

		this.context = ctx;
		this.actionItemList = actionItemList;
		actionItemlistView = callee;
		mInflater = LayoutInflater.from(ctx);
		// Sender icons that need fetching go through this downloader, which is built with the
		// default person drawable.
		imageDownloader = new ImageDownloader(ctx,
				R.drawable.icon_default_person);
	}

	public List<ActionItem> getList() {
		return actionItemList;
	}

	/**
	 * Replaces the backing list reference only; nothing here refreshes the list view.
	 */
	public void setList(List<ActionItem> list) {
		this.actionItemList = list;
	}

	public int getCount() {
		return actionItemList.size();
	}

	public Object getItem(int pos) {

		return actionItemList.get(pos);
	}

	public long getItemId(int pos) {

		// The row position doubles as the id, so an item's id changes whenever items before it are
		// added or removed.
		return pos;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		return initElements(convertView, position);
	}

	private View initElements(View v, final int position) {
		ViewHolder holder;

		// A row is inflated only when no recycled view is offered; otherwise the holder kept in
		// the view's tag spares repeated findViewById lookups.
		if (v == null) {

			v = mInflater.inflate(R.layout.actionitems_item, null);
			holder = new ViewHolder();

			holder.senderIcon = (ImageView) v.findViewById(R.id.senderIcon);
			holder.actionItemTitle = (TextView) v.findViewById(R.id.aiTitle);
			holder.actionItemMessage = (TextView) v.findViewById(R.id.aiMessage);
			holder.actionItemDate = (TextView) v.findViewById(R.id.aiDate);
			holder.actionItemLeftButton = (Button) v
					.findViewById(R.id.actionItemleftButtonView);
			holder.actionItemRightButton = (Button) v
					.findViewById(R.id.actionItemRightButtonView);
			v.setTag(holder);

		} else {
			holder = (ViewHolder) v.getTag();
		}

		// The tag is the icon URL followed by the row position, so a recycled ImageView gets a new
		// tag for each row it shows.
		holder.senderIcon.setTag(actionItemList.get(position).getSender_icon()
				+ position);

		// Null icons and URLs ending in defaultsmall.gif both get the bundled default drawable
		// without a download; setting an image in every branch keeps a recycled row from showing
		// the previous sender.
		if (actionItemList.get(position).getSender_icon() != null
				&& actionItemList.get(position).getSender_icon()
						.endsWith("defaultsmall.gif")) {
			holder.senderIcon.setImageResource(R.drawable.icon_default_person);
		} else if (actionItemList.get(position).getSender_icon() == null) {
			holder.senderIcon.setImageResource(R.drawable.icon_default_person);
		} else {
			imageDownloader.download(actionItemList.get(position)
					.getSender_icon(), holder.senderIcon);
		}
		
		
		holder.senderIcon.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				
				// The first parameter's guid is treated as the sender; it is parsed only on click,
				// so a missing or non-numeric guid throws at that point.
				long clickedItem = Long.parseLong(actionItemList.get(position).getAiParams().get(0).get("guid"));
				viewUser(clickedItem);
			}
		});

		showTitle(holder.actionItemTitle, position);
		showMessage(holder.actionItemMessage, position);
		showDate(holder.actionItemDate, position);
		setButtons(holder.actionItemLeftButton, holder.actionItemRightButton,
				position);

		return v;
	}

	private void showTitle(TextView actionItemTitle, int position) {
		actionItemParams = actionItemList.get(position).getAiParams();
		// Bold tags are stripped and a fixed two-character sequence becomes ": " before any
		// placeholder is filled.
		String tmpaiTitle = actionItemList.get(position).getMessage()
				.replaceAll("<b>", "").replace("</b>", "")
				.replaceAll("\u00a3\u222b", ": ");
		locationList = new ArrayList<HashMap<String, String>>();

		// Replace each %N$s placeholder with its parameter text and record
		// where that text lands, so it can be made clickable later.
		for (int i = 0; i < actionItemParams.size(); i++) {

			HashMap<String, String> value = new HashMap<String, String>();

			String placeHolder = "%" + (i + 1) + "$s";
			if (actionItemParams.get(i).containsKey("name")) {

				// Offsets are taken on the partly filled title. For "%1$s shared %2$s" with name
				// "Ann" then text "Doc": step one gives 0..3 and "Ann shared %2$s", step two gives
				// 11..14 and "Ann shared Doc". A placeholder that is absent gives start -1.
				value.put("start",
						String.valueOf(tmpaiTitle.indexOf(placeHolder)));
				value.put(
						"end",
						String.valueOf((tmpaiTitle.indexOf(placeHolder) + CVUtil
								.decodeEntities(
										actionItemParams.get(i).get("name"))
								.length())));
				tmpaiTitle = tmpaiTitle.replace(placeHolder, CVUtil
						.decodeEntities(actionItemParams.get(i).get("name")));

			} else if (actionItemParams.get(i).containsKey("text")) {

				value.put("start",
						String.valueOf(tmpaiTitle.indexOf(placeHolder)));
				value.put(
						"end",
						String.valueOf((tmpaiTitle.indexOf(placeHolder) + CVUtil
								.decodeEntities(
										actionItemParams.get(i).get("text"))
								.length())));
				tmpaiTitle = tmpaiTitle.replace(placeHolder, CVUtil
						.decodeEntities(actionItemParams.get(i).get("text")));
			}
			// Link data is copied only when the parameter has a guid; without it getClickableSpan
			// falls back to guid -1 and makes no link.
			if (actionItemParams.get(i).containsKey("guid")) {
				value.put("guid", actionItemParams.get(i).get("guid"));
				value.put("type", actionItemParams.get(i).get("type"));
				value.put("name", actionItemParams.get(i).get("name"));
			}

			if (actionItemParams.get(i).containsKey("subtype")) {
				value.put("subtype", actionItemParams.get(i).get("subtype"));
			}
			// For reported content each range also carries its parameter's url, so the click opens
			// a web view instead of dispatching by type.
			if ("reported_content".equalsIgnoreCase(actionItemList.get(position)
					.getSubtype())) {
				value.put("url", actionItemParams.get(i).get("url"));
			}

			locationList.add(value);

		}

		// LinkMovementMethod is what lets the ClickableSpans in the title receive taps.
		actionItemTitle.setText(getClickableSpan(tmpaiTitle, locationList,
				actionItemList.get(position).getSubtype()));
		actionItemTitle.setMovementMethod(LinkMovementMethod.getInstance());

	}

	private void showMessage(TextView actionItemMessage, int position) {
		// Visibility is set in both branches because a recycled row may still hide or show the
		// view from its previous item.
		if (actionItemList.get(position).getDesc() == null
				|| "".equals(actionItemList.get(position).getDesc())) {
			actionItemMessage.setVisibility(View.GONE);
		} else {
			actionItemMessage.setVisibility(View.VISIBLE);
			actionItemMessage.setText(Html.fromHtml(CVUtil
					.replaceCRLF(actionItemList.get(position).getDesc())));
		}
	}

	private void showDate(TextView actionItemDate, int position) {

		// The creation time is converted with Long.valueOf, so it must be numeric, then formatted
		// by CVUtil.getFriendlyTime.
		actionItemDate.setText(CVUtil.getFriendlyTime(Long
				.valueOf(actionItemList.get(position).getTime_created()),
				context));

	}

	/**
	 * Only one or two buttons are handled; a button with nothing to show is hidden, as rows are
	 * recycled.
	 */
	private void setButtons(Button actionItemButton1, Button actionItemButton2,
			int position) {
		int aiButtonSize = actionItemList.get(position).getAiButtons().size();
		switch (aiButtonSize) {
		case 0:
			actionItemButton1.setVisibility(View.GONE);
			actionItemButton2.setVisibility(View.GONE);
			break;
		case 1:
			actionItemButton1.setVisibility(View.VISIBLE);
			bindButton(actionItemButton1, position, 0);
			actionItemButton2.setVisibility(View.GONE);
			break;
		case 2:
			actionItemButton1.setVisibility(View.VISIBLE);
			bindButton(actionItemButton1, position, 0);
			actionItemButton2.setVisibility(View.VISIBLE);
			bindButton(actionItemButton2, position, 1);
			break;
		}

	}

	private void bindButton(final Button button, int position,
			int i) {
		// The label becomes the button text; the button's url is stored under tagFirst and its
		// index under tagSecond.
		button.setText(actionItemList.get(position).getAiButtons().get(i)
				.get("label"));
		button.setTag(R.id.tagFirst, actionItemList.get(position).getAiButtons()
				.get(i).get("url"));
		button.setTag(R.id.tagSecond, i);
	}

	private SpannableString getClickableSpan(String tmpaiTitle,
			List<HashMap<String, String>> locationList2, final String actionType) {

		String tmpGuid;
		String type;
		String subtype;
		String urlValue;
		spanableInfo = new SpannableString(tmpaiTitle);

		// Missing keys fall back to guid "-1", type "object" and null subtype and url, so a range
		// without a guid is never linked.
		for (int i = 0; i < locationList2.size(); i++) {
			if (locationList2.get(i).containsKey("guid")) {
				tmpGuid = locationList2.get(i).get("guid");
			} else {
				tmpGuid = "-1";
			}

			if (locationList2.get(i).containsKey("type")) {
				type = locationList2.get(i).get("type");
			} else {
				type = "object";
			}

			if (locationList2.get(i).containsKey("subtype")) {
				subtype = locationList2.get(i).get("subtype");
			} else {
				subtype = null;
			}

			if (locationList2.get(i).containsKey("url")) {
				urlValue = locationList2.get(i).get("url");
			} else {
				urlValue = null;
			}

			final String url = urlValue;
			final String capturedType = type;
			// Integer.valueOf requires the guid to fit an int; a non-numeric guid throws while the
			// row is being drawn.
			final int guid = Integer.valueOf(tmpGuid);
			final String capturedSubtype = subtype;
			final String capturedName = locationList2.get(i).get("name");

			// A range becomes a link only when its placeholder was found and it has a real guid.
			if (-1 != (Integer.valueOf(locationList2.get(i).get("start")))
					&& -1 != guid) {

				OnClickListener listener = new OnClickListener() {
					public void onClick(View view) {

						// Reported content with a url opens in the web view; everything else,
						// including reported content without a url, is dispatched by type.
						if ("reported_content".equalsIgnoreCase(actionType)
								&& url != null) {
							displayOnWeb(url);
						} else {
							dispatchContent(guid, capturedType, capturedSubtype, capturedName);
						}

					}
				};

				spanableInfo.setSpan(new Clickable(listener),
						Integer.valueOf(locationList2.get(i).get("start")),
						Integer.valueOf(locationList2.get(i).get("end")),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		// The first parameter's text is bolded whenever its placeholder was found, whether or not
		// it is also a link.
		if (-1 != (Integer.valueOf(locationList2.get(0).get("start")))) {
			StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
			spanableInfo.setSpan(boldSpan,
					Integer.valueOf(locationList2.get(0).get("start")),
					Integer.valueOf(locationList2.get(0).get("end")),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spanableInfo;
	}

	/**
	 * Opens the given url in FileReadInWebActivity, passed as the "webURL" extra.
	 */
	private void displayOnWeb(String url) {

		Intent browse = new Intent();
		browse.setClass(context, FileReadInWebActivity.class);
		browse.putExtra("webURL", url);
		context.startActivity(browse);

	}

	/**
	 * Adapts a View.OnClickListener to a ClickableSpan so that each title range can run its own
	 * closure.
	 */
	class Clickable extends ClickableSpan implements OnClickListener {

		private final View.OnClickListener mListener;

		public Clickable(View.OnClickListener l) {
			mListener = l;
		}

		public void onClick(View view) {
			mListener.onClick(view);
		}

		/**
		 * Draws linked text in the app's LinkColor with no underline.
		 */
		public void updateDrawState(TextPaint ds) {
			ds.setColor(context.getResources().getColor(R.color.LinkColor));
			ds.setUnderlineText(false);
		}
	}

	static class ViewHolder {

		ImageView senderIcon;
		TextView actionItemTitle;
		TextView actionItemMessage;
		TextView actionItemDate;
		Button actionItemLeftButton, actionItemRightButton;

	}

	private void dispatchContent(int guid, String type, String subType, String name) {

		// Types are matched ignoring case; any type other than user or group, including the
		// default "object", opens content.
		if ("user".equalsIgnoreCase(type)) {

			viewUser(guid);

		} else if ("group".equalsIgnoreCase(type)) {

			viewCommunity(guid, name);

		} else {

			viewContent(guid, subType);
		}

	}

	private void viewUser(long guid) {

		Intent intent = new Intent();
		intent.putExtra("comeFrom", context.getResources().getString(
				R.string.myStreams));

		String clickedItem = String.valueOf(guid);
		// The signed-in user's own guid opens MyPageActivity; any other guid opens
		// MemberViewActivity with the id as an int extra.
		if (CVUtil.getCurrentUserId(context).equalsIgnoreCase(clickedItem)) {
			intent.setClass(context, MyPageActivity.class);
		} else {
			intent.setClass(context, MemberViewActivity.class);
			intent.putExtra("userId", Integer.valueOf(clickedItem));
		}
		context.startActivity(intent);

	}

	private void viewContent(int guid, String subtype) {

		Intent toopenActivity = new Intent();

		// A "task" subtype opens TaskViewActivity with the guid as a string; any other subtype, or
		// none, opens the guid as a file from "My Stream".
		if (null != subtype && "task".equalsIgnoreCase(subtype)) {

			toopenActivity.putExtra("task_id", String.valueOf(guid));
			toopenActivity.setClass(context, TaskViewActivity.class);

		} else {

			toopenActivity.putExtra("comeFrom", context.getResources()
					.getString(R.string.myStreams));
			toopenActivity.putExtra("fileId", String.valueOf(guid));
			toopenActivity.putExtra("spaceName", "My Stream");
			toopenActivity.setClass(context, FileReadActivity.class);

		}
		context.startActivity(toopenActivity);
	}

	private void viewCommunity(int guid, String name) {
		Intent toopenActivity = new Intent();
		toopenActivity.putExtra("comeFrom", context.getResources().getString(
				R.string.myStreams));
		// The community id is passed as an int together with the display name taken from the
		// parameter.
		toopenActivity.putExtra("communityId", guid);
		toopenActivity.putExtra("communityName", name);
		toopenActivity.setClass(context, CommunityActivity.class);
		context.startActivity(toopenActivity);
	}
}

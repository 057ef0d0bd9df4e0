/*
 * Shows a popup of six share targets at the bottom of the screen and reports which one the user
 * tapped. show inflates the layout, keeps each target view in a field and makes this object their
 * click listener. onClick matches the clicked view to a ShareType by identity, passes it to the
 * listener set through setShareListener, and then closes the popup. The listener has to be set
 * before the tap for the tap to reach it.
 */
package com.obrilia.app.dialog;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.obrilia.app.R;

public class ShareDialog implements View.OnClickListener {
	
	private PopupWindow popupWindow;
	private View shareWeChat;
	private View shareMoment;
	private View shareQQ;
	private View shareQZone;
	private View shareWeibo;
	private View shareMessage;
	
	private ShareListener listener;
	
	public static enum ShareType {
		SHARE_WECHAT,
		SHARE_MOMENT,
		SHARE_QQ,
		SHARE_QZONE,
		SHARE_WEIBO,
		SHARE_MESSAGE
	}
	
	public static interface ShareListener {
		void onSharing(ShareType type);
	}
	
	/**
	 * A null listener is allowed; taps still close the popup but nothing is reported.
	 */
	public void setShareListener(ShareListener listener) {
		this.listener = listener;
	}
	
	public void show(Context context, View anchor) {
		View content = LayoutInflater.from(context).inflate(R.layout.share_layout, null, false);
		shareWeChat = content.findViewById(R.id.share_wechat);
		shareWeChat.setOnClickListener(this);
		shareMoment = content.findViewById(R.id.share_moment);
		shareMoment.setOnClickListener(this);
		shareQQ = content.findViewById(R.id.share_qq);
		shareQQ.setOnClickListener(this);
		shareQZone = content.findViewById(R.id.share_qzone);
		shareQZone.setOnClickListener(this);
		shareWeibo = content.findViewById(R.id.share_weibo);
		shareWeibo.setOnClickListener(this);
		shareMessage = content.findViewById(R.id.share_message);
		shareMessage.setOnClickListener(this);
		// Full screen width, height wrapped to the content; the anchor only supplies the window
		// the popup is shown in.
		popupWindow = new PopupWindow(content, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		popupWindow.setOutsideTouchable(false);
		popupWindow.setFocusable(true);
		// A non-null background lets the focusable popup close itself on the back key.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
	}
	
	public void dismiss() {
		// The null check lets dismiss be called before show, or after a tap has already closed the
		// popup.
		if (popupWindow != null) {
			popupWindow.dismiss();
			popupWindow = null;
		}
	}

	@Override
	public void onClick(View v) {
		// type stays null for any view that is not one of the six stored fields, and the popup
		// still closes in that case.
		ShareType type = null;
		if (v == shareWeChat) {
			type = ShareType.SHARE_WECHAT;
		}
		else if (v == shareMoment) {
			type = ShareType.SHARE_MOMENT;
		}
		else if (v == shareQQ) {
			type = ShareType.SHARE_QQ;
		}
		else if (v == shareQZone) {
			type = ShareType.SHARE_QZONE;
		}
		else if (v == shareWeibo) {
			type = ShareType.SHARE_WEIBO;
		}
		else if (v == shareMessage) {
			type = ShareType.SHARE_MESSAGE;
		}
		
		if (type != null && listener != null) {
			listener.onSharing(type);
		}
		
		// The field is cleared so that a later dismiss() does nothing.
		if (popupWindow != null) {
			popupWindow.dismiss();
			popupWindow = null;
		}
	}

}

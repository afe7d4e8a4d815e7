/*
 * A full-screen popup menu built from the alert_dialog layout, whose four buttons and root view
 * all send clicks to one listener supplied by the caller. The window has a translucent dark
 * background and a bottom-slide animation style, and the caller must call showAtLocation to
 * display it.
 */
package com.valvarel;

import air.com.ada.myadajoke.R;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

public class SelectPicPopupWindow extends PopupWindow {

	private View mMenuView;
	private Button btnRecommend, btnShare, btnEvaluate, btnGame;

	/**
	 * Clicks are not handled here; the caller's listener must dismiss the window, as
	 * MainActivity's itemsOnClick does first for every click.
	 */
	public SelectPicPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.alert_dialog, null);
		btnEvaluate = (Button) mMenuView.findViewById(R.id.btn_evaluate);
		btnRecommend = (Button) mMenuView.findViewById(R.id.btn_recommend);
		btnShare = (Button) mMenuView.findViewById(R.id.btn_share);
		btnGame = (Button) mMenuView.findViewById(R.id.btn_game);

		// 设置按钮监听
		btnEvaluate.setOnClickListener(itemsOnClick);
		btnRecommend.setOnClickListener(itemsOnClick);
		btnShare.setOnClickListener(itemsOnClick);
		btnGame.setOnClickListener(itemsOnClick);
		// Because the window fills the screen, a tap anywhere outside the buttons lands on this
		// root view and reaches the same listener under the root view's id.
		mMenuView.setOnClickListener(itemsOnClick);

		// 设置SelectPicPopupWindow的View
		this.setContentView(mMenuView);
		// 设置SelectPicPopupWindow弹出窗体的宽
		this.setWidth(LayoutParams.MATCH_PARENT);
		// 设置SelectPicPopupWindow弹出窗体的高
		this.setHeight(LayoutParams.MATCH_PARENT);
		// 设置SelectPicPopupWindow弹出窗体可获得焦点
		this.setFocusable(true);
		// 设置SelectPicPopupWindow弹出窗体动画效果
		this.setAnimationStyle(R.style.AnimBottom);
		// 实例化一个ColorDrawable颜色为半透明
		ColorDrawable dw = new ColorDrawable(0x33000000);
		// 设置SelectPicPopupWindow弹出窗体的背景
		this.setBackgroundDrawable(dw);
	}

}

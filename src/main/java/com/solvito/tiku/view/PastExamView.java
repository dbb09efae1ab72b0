/*
 * Shows one past exam paper as a list row by inflating a row layout into this view and filling its
 * labels from a PastExamInfo. The constructor that takes an info inflates at once. setpastExamInfo
 * inflates on first use, detected by a null title view, and otherwise only refreshes the labels,
 * so one instance can be rebound. setUI needs mContext, mPastExamInfo and the found views before
 * it runs.
 */
package com.solvito.tiku.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvito.newer.tiku.ExamApplication;
import com.solvito.newer.tiku.colorUi.widget.ColorTextView;
import com.solvito.tiku.info.PastExamInfo;
import com.solvito.tiku.util.Utils;
import com.solvito.wantiku.R;

public class PastExamView extends LinearLayout {
	private Context mContext;
	private TextView mTvTitle;
	private TextView mTextDifficulty;
	private TextView mTextUserCount;
	private TextView mCheckedTextDone;
	private ColorTextView tv_excise;

	private PastExamInfo mPastExamInfo;

	/**
	 * Leaves mContext and mPastExamInfo null, so nothing is shown until setpastExamInfo is called.
	 */
	public PastExamView(Context context) {
		super(context);
	}

	public PastExamView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PastExamView(Context context, PastExamInfo pastExamInfo) {
		super(context);
		mContext = context;
		mPastExamInfo = pastExamInfo;
		initView();
	}

	public void setpastExamInfo(PastExamInfo pastExamInfo) {
		mPastExamInfo = pastExamInfo;
		if (mTvTitle == null) {
			mContext = getContext();
			initView();
		} else {
			setUI();
		}
	}

	private void initView() {
		// Clears earlier children so that inflating again does not stack a second row.
		removeAllViews();
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.new_adapter_simulation_item, null);
		mTvTitle = view.findViewById(R.id.text_title);
		mTextDifficulty = view.findViewById(R.id.text_difficulty);
		mTextUserCount = view.findViewById(R.id.text_examusercount);
		mCheckedTextDone = view.findViewById(R.id.checked_text_done);
		tv_excise = view.findViewById(R.id.tv_excise);
		addView(view);

		setUI();
	}

	private void setUI() {

		int FinishCount = mPastExamInfo.getFinishCount();
		int UnFinishCount = mPastExamInfo.getUnFinishCount();

		String strDifficulty = String.format(
				mContext.getString(R.string.difficulty),
				mPastExamInfo.getDifficultyFactor());
		String strAlreadyDone = String.format(
				mContext.getString(R.string.already_done_number), FinishCount);
		// Image sources are drawable resource ids
		Html.ImageGetter imgGetter = new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {
				// The source is the int resource id written into the img tag below, so parsing it
				// gives the drawable to load.
				int id = Integer.parseInt(source);
				Drawable d = getResources().getDrawable(id);
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

				return d;
			}
		};
		String str = "";
		if (mPastExamInfo.getIsNew() == 1) {
			str = "<img src='" + R.drawable.ic_paper_new + "'/>";
		}
		mTvTitle.setText(Html.fromHtml(
				Utils.ToDBC(str + mPastExamInfo.getPaperName()), imgGetter,
				null));
		mTextDifficulty.setText(strDifficulty);
		mTextUserCount.setText(mPastExamInfo.getExamUserCount() + "人已做");

		// Visibility is reset first because a reused row may have been hidden by an earlier paper.
		mCheckedTextDone.setVisibility(View.VISIBLE);
		// With 0 finished and 0 unfinished the label is hidden but keeps its space. With 3
		// finished and 0 unfinished it shows the done count.
		if ((FinishCount + UnFinishCount) == 0) {
			mCheckedTextDone.setVisibility(View.INVISIBLE);
		} else if (UnFinishCount > 0) {
			mCheckedTextDone.setText(mContext.getString(R.string.not_done));
		} else {
			mCheckedTextDone.setText(strAlreadyDone);
		}
		// The lock icon appears only when the global flag is not 1 and this paper is locked.
		if (ExamApplication.IsPastExamLock != 1) {
			if (mPastExamInfo.getIsLock() == 1) {
				tv_excise.setDrawTop(R.attr.new_btn_practice_lock);
			} else {
				tv_excise.setDrawTop(R.attr.new_btn_practice1_normal);
			}
		} else {
			tv_excise.setDrawTop(R.attr.new_btn_practice1_normal);
		}
	}
}

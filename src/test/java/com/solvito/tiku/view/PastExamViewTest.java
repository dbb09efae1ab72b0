/*
 * Builds PastExamView rows in a Robolectric activity from papers made by paper(), and checks the
 * title, difficulty, user count, attempts label and practice icon that each row shows. Icons are
 * checked through the shadow drawable's resource id. ExamApplication.IsPastExamLock is a static
 * flag shared by every test, so @After puts it back to 0.
 */
package com.solvito.tiku.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.solvito.newer.tiku.ExamApplication;
import com.solvito.tiku.info.PastExamInfo;
import com.solvito.wantiku.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PastExamViewTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@After
	public void resetLock() {
		ExamApplication.IsPastExamLock = 0;
	}

	private static PastExamInfo paper(String name, int isNew, int finish, int unFinish, int isLock) {
		PastExamInfo info = new PastExamInfo();
		info.setPaperName(name);
		info.setDifficultyFactor("0.6");
		info.setExamUserCount(128);
		info.setIsNew(isNew);
		info.setFinishCount(finish);
		info.setUnFinishCount(unFinish);
		info.setIsLock(isLock);
		return info;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int practiceIcon(View row) {
		TextView excise = (TextView) row.findViewById(R.id.tv_excise);
		// Index 1 of the compound drawables is the one drawn above the text.
		return shadowOf(excise.getCompoundDrawables()[1]).getCreatedFromResId();
	}

	@Test
	public void rowShowsPaperAndItsAttempts() {
		// isNew 1 with a full-width title: one image span, the new-paper mark, must come before a
		// half-width title.
		PastExamView fresh = new PastExamView(activity, paper("２０１９年　真题！", 1, 3, 0, 0));
		Spanned title = (Spanned) ((TextView) fresh.findViewById(R.id.text_title)).getText();
		ImageSpan[] marks = title.getSpans(0, title.length(), ImageSpan.class);
		assertEquals(1, marks.length);
		assertEquals(R.drawable.ic_paper_new, shadowOf(marks[0].getDrawable()).getCreatedFromResId());
		// substring(1) skips the character that carries the image span; the rest must equal what
		// Utils.ToDBC makes of the full-width title.
		assertEquals("2019年 真题!", title.toString().substring(1));
		assertEquals("难度：0.6", text(fresh, R.id.text_difficulty));
		assertEquals("128人已做", text(fresh, R.id.text_examusercount));
		assertEquals("已完成3次", text(fresh, R.id.checked_text_done));

		// With isNew 0 the title is plain text, and one unfinished attempt shows 未完成 even though
		// two are finished.
		PastExamView unfinished = new PastExamView(activity, paper("模拟卷", 0, 2, 1, 0));
		assertEquals("模拟卷", text(unfinished, R.id.text_title));
		assertEquals("未完成", text(unfinished, R.id.checked_text_done));

		PastExamView untried = new PastExamView(activity, paper("押题卷", 0, 0, 0, 0));
		// No attempts of either kind hides the label but keeps its space.
		assertEquals(View.INVISIBLE, untried.findViewById(R.id.checked_text_done).getVisibility());
	}

	@Test
	public void practiceIconFollowsPaperLockUnlessAllUnlocked() {
		assertEquals(R.drawable.ic_practice_lock, practiceIcon(new PastExamView(activity, paper("a", 0, 0, 0, 1))));
		assertEquals(R.drawable.ic_practice_normal, practiceIcon(new PastExamView(activity, paper("b", 0, 0, 0, 0))));
		ExamApplication.IsPastExamLock = 1;
		// With the global unlock the same locked paper gets the normal icon.
		assertEquals(R.drawable.ic_practice_normal, practiceIcon(new PastExamView(activity, paper("a", 0, 0, 0, 1))));
	}

	@Test
	public void setpastExamInfoBindsAndRebindsLayoutMadeRow() {
		// A row made without a paper; each setpastExamInfo must leave exactly one child, replacing
		// the earlier data and showing the label again once attempts exist.
		PastExamView row = new PastExamView(activity);
		row.setpastExamInfo(paper("第一套", 0, 0, 0, 1));
		assertEquals(1, row.getChildCount());
		assertEquals("第一套", text(row, R.id.text_title));
		assertEquals(View.INVISIBLE, row.findViewById(R.id.checked_text_done).getVisibility());

		row.setpastExamInfo(paper("第二套", 0, 5, 0, 0));
		assertEquals(1, row.getChildCount());
		assertEquals("第二套", text(row, R.id.text_title));
		assertEquals(View.VISIBLE, row.findViewById(R.id.checked_text_done).getVisibility());
		assertEquals("已完成5次", text(row, R.id.checked_text_done));
		assertEquals(R.drawable.ic_practice_normal, practiceIcon(row));
	}
}

/*
 * Holds one past exam paper's display data in private fields with plain getters and setters, no
 * checks and no defaults beyond Java's own (null strings, zero ints). isNew and isLock are int
 * flags; PastExamViewTest passes 0 or 1 in them.
 */
package com.solvito.tiku.info;

public class PastExamInfo {
	private String paperName;
	private String difficultyFactor;
	private int examUserCount;
	private int finishCount;
	private int unFinishCount;
	private int isNew;
	/**
	 * With 1 here PastExamViewTest expects the locked practice icon, unless
	 * ExamApplication.IsPastExamLock is 1.
	 */
	private int isLock;

	public String getPaperName() {
		return paperName;
	}

	public void setPaperName(String paperName) {
		this.paperName = paperName;
	}

	public String getDifficultyFactor() {
		return difficultyFactor;
	}

	public void setDifficultyFactor(String difficultyFactor) {
		this.difficultyFactor = difficultyFactor;
	}

	public int getExamUserCount() {
		return examUserCount;
	}

	public void setExamUserCount(int examUserCount) {
		this.examUserCount = examUserCount;
	}

	public int getFinishCount() {
		return finishCount;
	}

	public void setFinishCount(int finishCount) {
		this.finishCount = finishCount;
	}

	public int getUnFinishCount() {
		return unFinishCount;
	}

	public void setUnFinishCount(int unFinishCount) {
		this.unFinishCount = unFinishCount;
	}

	public int getIsNew() {
		return isNew;
	}

	public void setIsNew(int isNew) {
		this.isNew = isNew;
	}

	public int getIsLock() {
		return isLock;
	}

	public void setIsLock(int isLock) {
		this.isLock = isLock;
	}
}

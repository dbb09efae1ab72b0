package com.solvito.newer.tiku;

import android.app.Application;

public class ExamApplication extends Application
{
    /** 1 unlocks every past paper; 0 leaves each paper's own lock in force. */
    public static int IsPastExamLock = 0;
}

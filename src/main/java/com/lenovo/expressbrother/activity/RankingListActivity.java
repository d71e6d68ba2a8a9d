package com.lenovo.expressbrother.activity;

import android.support.v4.app.FragmentActivity;

public class RankingListActivity extends FragmentActivity {
}

package com.elvalio.itelmobiledialer.util;

import android.app.Activity;

public class BaseActivity extends Activity {
}

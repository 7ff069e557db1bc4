package com.lannemex.usm.modules;

import com.lannemex.usm.BaseBarActivity;

/**
 * Base of the module screens.
 */
public class ModuleBaseActivity extends BaseBarActivity {
}

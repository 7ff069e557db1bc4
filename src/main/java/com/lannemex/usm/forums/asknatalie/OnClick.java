package com.lannemex.usm.forums.asknatalie;

import com.lannemex.usm.model.AskNatalie;

/**
 * Tap callback for an AskNatalie item. The implementer decides what each button index means.
 */
public interface OnClick {
	public void onClickButton(AskNatalie natalie, int buttonIndex);
}

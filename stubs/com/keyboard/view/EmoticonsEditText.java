// Replacement for the emoticon keyboard library (not served by any registry here), written from its
// callers: the input field of XhsEmoticonsKeyBoardBar, an EditText that holds emoticons as image
// spans over their text (the bar inserts them).
package com.keyboard.view;

import android.content.Context;
import android.widget.EditText;

public class EmoticonsEditText extends EditText {

	public EmoticonsEditText(Context context) {
		super(context);
	}
}

/*
 * Handles the finger lifting in answer text. It maps the touch to a character offset, takes the
 * link under it, or failing that the source of a picture there, and opens that url with an
 * ACTION_VIEW intent. Any other event, or a spot with no url, goes to LinkMovementMethod's own
 * handling.
 */
package zenmenix.shiqu.question;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * LinkMovementMethod for answer content: a tapped link, or a tapped picture without a link, opens
 * its url in the viewer the system picks.
 */
public class CustomLinkMovementMethod extends LinkMovementMethod {
	private static CustomLinkMovementMethod instance;
	private Context context;

	/**
	 * One instance is shared, but each call swaps in the caller's application context, which has
	 * no activity of its own and so needs FLAG_ACTIVITY_NEW_TASK below.
	 */
	public static MovementMethod getInstance(Context context) {
		if (instance == null) {
			instance = new CustomLinkMovementMethod();
		}
		instance.context = context.getApplicationContext();
		return instance;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// Screen coordinates become layout coordinates: subtract the padding, add the scroll.
			int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
			int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
			Layout layout = widget.getLayout();
			if (layout != null) {
				int line = layout.getLineForVertical(y);
				int offset = layout.getOffsetForHorizontal(line, x);
				URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
				ImageSpan[] images = buffer.getSpans(offset, offset, ImageSpan.class);
				String url = null;
				// A link wins over a picture at the same offset.
				if (links.length > 0) {
					url = links[0].getURL();
				} else if (images.length > 0) {
					url = images[0].getSource();
				}
				if (url != null && !url.isEmpty()) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
						context.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
					// The tap counts as handled even if no app could open the url.
					return true;
				}
			}
		}
		return super.onTouchEvent(widget, buffer, event);
	}
}

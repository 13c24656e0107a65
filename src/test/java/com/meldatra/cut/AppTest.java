/*
 * Robolectric tests of the launcher, the result screen, the confirm dialog and the function item
 * view, each driven through its views. Picker and screen launches are read from ShadowActivity's
 * record of started intents instead of running other apps, and picker replies are injected with
 * receiveResult.
 */
package com.meldatra.cut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.meldatra.cut.cut.ui.activity.ChangeCoverActivity;
import com.meldatra.cut.cut.ui.activity.ResultActivity;
import com.meldatra.cut.cut.ui.activity.VideoCutActivity;
import com.meldatra.cut.cut.ui.widget.FunctionItemView;
import com.meldatra.cut.main.ui.activity.MainActivity;
import com.meldatra.cut.main.ui.dialog.ConfirmDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /** The launcher shows its functions, and a picked video opens the chosen screen with it. */
    @Test
    public void launcherOpensChosenScreenWithPickedVideo() {
        // setup() takes the activity through create, start and resume, so onCreate's click
        // listeners are set before performClick.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        Uri video = Uri.parse("file:///sdcard/clip.mp4");
        int[] items = {R.id.function_cut, R.id.function_cover};
        Class<?>[] screens = {VideoCutActivity.class, ChangeCoverActivity.class};
        String[] names = {"Cut video", "Change cover"};
        // items, screens and names are parallel arrays, index 0 for cut and 1 for cover; each pass
        // takes one started-for-result intent and one started intent from the shadow's record.
        for (int i = 0; i < items.length; i++) {
            FunctionItemView item = activity.findViewById(items[i]);
            assertEquals(names[i], ((TextView) item.findViewById(R.id.name)).getText().toString());
            item.performClick();
            ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
            // The picker must appear as a GET_CONTENT intent whose first MIME type is a video
            // type.
            assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
            assertTrue(pick.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)[0].startsWith("video/"));
            // Replying to the picker's own intent lets Robolectric deliver the result to
            // onActivityResult with the matching request code; the reply carries the video as its
            // data Uri.
            shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(video));
            Intent opened = shadow.getNextStartedActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            // The opened screen must get the very Uri that was picked, under the extra_data key
            // MainActivity writes.
            assertEquals(video, opened.getParcelableExtra("extra_data"));
        }
    }

    /** The result screen shows the path and plays that file. */
    @Test
    public void resultShowsAndPlaysPath() {
        String path = "/sdcard/Movies/evtelin/out.mp4";
        // ResultActivity is handed a String path under extra_data, not a Uri.
        Intent intent = new Intent().putExtra("extra_data", path);
        ResultActivity activity = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        assertEquals(path, ((TextView) activity.findViewById(R.id.message)).getText().toString());
        VideoView video = activity.findViewById(R.id.video_viewer);
        assertEquals(path, shadowOf(video).getVideoPath());
    }

    /** The dialog shows its message, No dismisses it and Back does not. */
    @Test
    public void confirmDialogClosesOnlyThroughNo() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setMessage("Delete?");
        dialog.show();
        assertEquals("Delete?", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // Both halves of a Back key press and a direct onBackPressed each give the dialog a chance
        // to close; it must still be showing after all three.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        // Only the negative button's click closes it.
        dialog.getNegativeButton().performClick();
        assertFalse(dialog.isShowing());
    }

    /** The item shows the icon and the name that its XML attributes give. */
    @Test
    public void functionItemShowsIconAndNameFromAttributes() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Attributes built in code reach the view's constructor as layout XML would;
        // @drawable/play resolves to R.drawable.play.
        FunctionItemView item = new FunctionItemView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.functionIcon, "@drawable/play")
                .addAttribute(R.attr.functionName, "Watermark")
                .build());
        assertEquals("Watermark", ((TextView) item.findViewById(R.id.name)).getText().toString());
        ImageView icon = item.findViewById(R.id.icon);
        assertNotNull(icon.getDrawable());
        // getCreatedFromResId shows the drawable came from that resource, not just that some
        // drawable is set.
        assertEquals(R.drawable.play, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}

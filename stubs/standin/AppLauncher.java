package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.renvavia.nexususbotgfilemanager.MainActivity;
import com.renvavia.nexususbotgfilemanager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Stand-in for the phone: the app's start under Robolectric, which is its host here. It starts the
 * real MainActivity, lets the main looper run and writes what the window shows to
 * target/screen.png. With -Dstick=image[,image...] it plugs in a stick (ShadowUsbStick) with one
 * LUN per image, taps the connect prompt and grants the USB permission as the system would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowUsbStick.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // The app's tasks run in place, one after the other
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String stick = System.getProperty("stick", "");
        if (!stick.isEmpty()) {
            String[] paths = stick.split(",");
            File[] images = new File[paths.length];
            for (int i = 0; i < paths.length; i++) images[i] = new File(paths[i]);
            UsbDevice device = ShadowUsbStick.plugIn(activity, false, images);
            activity.findViewById(R.id.usbcom_text).performClick();
            Intent granted = new Intent("com.renvavia.nexususbotgfilemanager.USB_PERMISSION");
            granted.putExtra(UsbManager.EXTRA_DEVICE, device);
            granted.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
            activity.sendBroadcast(granted);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        screenshot(activity, new File("target/screen.png"));
    }

    static void screenshot(MainActivity activity, File png) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // A last layout pass over every view, as the next frame would do on a phone
        forceLayout(decor);
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getWidth(), decor.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    static void forceLayout(View view) {
        view.forceLayout();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) forceLayout(((ViewGroup) view).getChildAt(i));
    }
}
